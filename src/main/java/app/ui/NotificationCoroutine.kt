package app.ui

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import app.exception.SuspendFailure
import app.network.HttpRequester
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kr.co.fenlera.base.core.WMainActivity
import kr.co.fenlera.common.http.ApiFormApp
import org.json.JSONObject

/** Reports a direct push opened; answers the page the push service gives for it, or null when there is none. */
class NotificationCoroutine(val activity: WMainActivity, val bundle: Bundle) {
    fun invoke(): Deferred<String?> = activity.lifecycleScope.async {
        try {
            val requester = HttpRequester(activity)
            requester.quiet = true
            requester.showProgress = false
            val request = ApiFormApp(activity).params(mapOf("mode" to "push_read", "push_seq" to bundle.getString("push_seq")))
            (requester.request(request) as JSONObject).optString("page").ifEmpty { null }
        } catch (e: SuspendFailure) {
            null
        }
    }
}
