/*
 * Downloads the intro images listed in an auth response and returns a JSON object describing the
 * saved files. The screen's aspect ratio picks between the default and the 22:9 url lists, then
 * each url is streamed into a new file in the app's external intro directory. The result holds a
 * part array of objects with the file path and fileType, in url order, plus the given
 * introVersion.
 */
package app.intro

import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import android.view.WindowMetrics
import kotlinx.coroutines.CoroutineScope
import kr.co.fenlera.base.core.WMainActivity
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URL
import java.util.UUID

class IntroImageLoader(
    val authResponse: JSONObject,
    val mainActivity: WMainActivity,
    val fragment: IntroFragment,
    val introVersion: Int,
) : suspend (CoroutineScope) -> JSONObject {
    override suspend fun invoke(scope: CoroutineScope): JSONObject {
        var introImages: JSONArray? = authResponse.optJSONArray("intro_img")

        val windowManager: WindowManager = mainActivity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val width: Double
        val height: Double
        // From Android 11 the bounds of the current window are used; older versions read the real
        // size of the default display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val metrics: WindowMetrics = windowManager.getCurrentWindowMetrics()
            width = metrics.bounds.width().toDouble()
            height = metrics.bounds.height().toDouble()
        } else {
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getRealMetrics(displayMetrics)
            width = displayMetrics.widthPixels.toDouble()
            height = displayMetrics.heightPixels.toDouble()
        }
        // Screens close to 9:22 use the 22:9 image set when one is provided.
        if (Math.abs(width / height - 9.0 / 22.0) < 0.02) {
            // For 1080 by 2640 pixels the ratio is 0.409, equal to 9/22, so this list is used if
            // non-empty; 1080 by 2400 gives 0.45, off by 0.041, and keeps intro_img.
            val optJSONArray: JSONArray? = authResponse.optJSONArray("intro_img_22_9")
            if (optJSONArray != null && optJSONArray.length() != 0) {
                introImages = authResponse.optJSONArray("intro_img_22_9")
            }
        }

        val introResult = JSONObject()
        var downloadedFiles = JSONArray()

        // A missing image array means zero iterations and an empty part list.
        for (index in 0 until (introImages?.length() ?: 0)) {
            val fileWrapper = JSONObject()
            val url = introImages?.getString(index) ?: ""
            val context: Context = fragment.requireActivity()
            // Names are random 32-character hex strings without extension, so the type is recorded
            // separately below.
            val fileName = UUID.randomUUID().toString().replace("-", "")
            var input: InputStream? = null
            var output: FileOutputStream? = null
            val absolutePath = try {
                val source = URL(url)
                val file = File(context.getExternalFilesDir("intro"), fileName)
                input = source.openStream()
                output = FileOutputStream(file)
                val buffer = ByteArray(4096)
                while (true) {
                    val read = input.read(buffer, 0, 4096)
                    if (read == -1) break
                    output.write(buffer, 0, read)
                }
                file.absolutePath
            } catch (e: Exception) {
                e.printStackTrace()
                throw e
            } finally {
                input?.close()
                output?.close()
            }
            fileWrapper.put("file", absolutePath)
            fileWrapper.put(
                "fileType", when {
                    url.endsWith(".gif") -> "gif"
                    url.endsWith(".json") -> "json"
                    else -> "jpg"
                },
            )
            downloadedFiles.put(fileWrapper)
        }
        introResult.put("part", downloadedFiles)
        introResult.put("version", introVersion)
        return introResult
    }
}
