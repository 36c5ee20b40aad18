/*
 * Suspend handlers behind the page's marketing calls. They save fields through HttpRequester with
 * the progress dialog off, ask for marketing consent and pass the answer to a JavaScript callback,
 * and set push consent to Y or N. A SuspendFailure is caught both in the save loop and in the
 * consent request.
 */
package bridge

import app.api.ApiRequest
import app.exception.SuspendFailure
import app.marketing.MarketingPopupManager
import app.network.HttpRequester
import app.ui.BaseActivity
import js.JsCallFormatter
import kr.co.fenlera.base.component.BridgeEvent
import org.json.JSONObject

/** Sends each request the page's saveMinfo makes; a failed one does not stop the others. */
suspend fun runSaveMinfo(activity: BaseActivity, requests: List<ApiRequest>) {
    for (request in requests) {
        try {
            // A new requester for each request, so hiding the progress dialog applies to every
            // send.
            val requester = HttpRequester(activity)
            requester.showProgress = false
            requester.request(request)
        } catch (e: SuspendFailure) {
            continue
        }
    }
}

/** Asks for marketing consent and answers the page's callback with {"agree": "Y"|"N"}. */
suspend fun runMarketingAgree(activity: BaseActivity, bridgeEvent: BridgeEvent, callbackName: String) {
    // Turns the popup's yes or no into a javascript: call of the page's callback with the JSON
    // answer.
    val answer = { agreed: Boolean ->
        val json = JSONObject().put("agree", if (agreed) "Y" else "N")
        bridgeEvent.webView.loadUrl(JsCallFormatter.format(callbackName, json.toString()))
    }
    try {
        MarketingPopupManager.fetchMarketingPopup(activity, true, answer)
    } catch (e: SuspendFailure) {
        // A failed popup fetch is reported to the page as a refusal, "N".
        answer(false)
    }
}

suspend fun runMarketingAgreeAction(activity: BaseActivity) {
    MarketingPopupManager.setPushAgree(activity, "Y")
}

suspend fun runMarketingRefuseAction(activity: BaseActivity) {
    MarketingPopupManager.setPushAgree(activity, "N")
}
