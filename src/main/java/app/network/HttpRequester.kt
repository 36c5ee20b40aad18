/*
 * Runs one form POST for an ApiRequest and turns every failure into a SuspendFailure. request
 * shows an optional progress dialog on the calling Activity, moves the network work onto the IO
 * dispatcher, shows a toast on failure and then rethrows. The flags are read during request, so
 * they must be set before calling it. ToastHolder keeps the current toast, so a new failure
 * message replaces the last one.
 */
package app.network

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.webkit.CookieManager
import android.widget.ProgressBar
import android.widget.Toast
import app.api.ApiRequest
import app.exception.SuspendFailure
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import ui.ToastHolder

/**
 * Posts a request's form fields and answers the parsed JSON object. A network failure, an HTTP error
 * and an answer with "status":"fail" (its "code" and "message") all throw SuspendFailure.
 */
class HttpRequester(val context: Context) {
    /** No message is shown on failure. */
    var quiet = false

    /** A progress dialog is shown on the activity while the request runs. */
    var showProgress = true

    /** The answer's cookies are kept in CookieManager for the request's address. */
    var isAutoCookieManager = false

    suspend fun request(request: ApiRequest): Any {
        // With a non-Activity context, neither the dialog nor the failure toast is shown.
        val activity = context as? Activity
        val progress = if (showProgress && activity != null && !activity.isFinishing) {
            Dialog(activity).apply {
                setContentView(ProgressBar(activity))
                setCancelable(false)
                show()
            }
        } else null
        try {
            return withContext(Dispatchers.IO) { post(request) }
        } catch (e: SuspendFailure) {
            if (!quiet && activity != null && !activity.isFinishing) {
                // The previous toast is cancelled, and the new one is stored so the next failure
                // can cancel it.
                ToastHolder.toast?.cancel()
                ToastHolder.toast = Toast.makeText(activity, e.message, Toast.LENGTH_SHORT).also { it.show() }
            }
            throw e
        } finally {
            // The dialog is dismissed whether the request succeeds, fails or is cancelled.
            progress?.dismiss()
        }
    }

    private fun post(request: ApiRequest): JSONObject {
        // A null field is sent as an empty value; for example, a to null becomes a=.
        val body = request.fields.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value ?: "", "UTF-8")
        }
        val text: String
        try {
            val connection = URL(request.url).openConnection() as HttpURLConnection
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            if (code !in 200..299) {
                // SuspendFailure is not an IOException, so this failure passes the catch below
                // with its HTTP code.
                throw SuspendFailure(code, "서버 연결에 실패하였습니다. ($code)")
            }
            if (isAutoCookieManager) {
                val cookieManager = CookieManager.getInstance()
                // Header names are compared case-insensitively, and each Set-Cookie value is
                // stored against the request's URL.
                connection.headerFields.filterKeys { "Set-Cookie".equals(it, ignoreCase = true) }.values.flatten()
                    .forEach { cookieManager.setCookie(request.url, it) }
            }
            text = connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } catch (e: IOException) {
            // Any I/O failure during the exchange becomes code -1.
            throw SuspendFailure(-1, "네트워크 연결을 확인해 주세요.")
        }
        val json = try {
            JSONObject(text)
        } catch (e: JSONException) {
            // A body that is not a JSON object becomes code -2.
            throw SuspendFailure(-2, "잘못된 응답입니다.")
        }
        // Only an explicit "fail" status throws; when "code" is absent, optInt gives 0.
        if (json.optString("status") == "fail") {
            throw SuspendFailure(json.optInt("code"), json.optString("message"))
        }
        return json
    }
}
