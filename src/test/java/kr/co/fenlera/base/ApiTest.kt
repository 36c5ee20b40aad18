/*
 * A Robolectric test of HttpRequester. It logs in to the shop that Harness starts, with automatic
 * cookies. It then checks that an API error code, an HTTP error and a stopped server each come
 * back as SuspendFailure with a code, and that only the failure that isn't quiet shows a toast.
 */
package kr.co.fenlera.base

import android.webkit.CookieManager
import app.api.ApiRequest
import app.exception.SuspendFailure
import app.network.HttpRequester
import kotlinx.coroutines.runBlocking
import kr.co.fenlera.base.core.PermissionActivity
import kr.co.fenlera.common.http.ApiFormApp
import kr.co.fenlera.common.http.ResourceWingLogin
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** HttpRequester against the stand-in: answers, cookies, progress, and every failure as SuspendFailure. */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    /**
     * Runs the request to the end and returns the SuspendFailure it throws; a request that
     * succeeds fails the test.
     */
    private fun failure(requester: HttpRequester, request: ApiRequest): SuspendFailure {
        try {
            runBlocking { requester.request(request) }
        } catch (e: SuspendFailure) {
            return e
        }
        fail("no SuspendFailure")
        // Never reached after fail, but the function still has to end with a throw or a return.
        throw AssertionError()
    }

    @Test
    fun answersCookiesProgressAndFailures() {
        val shop = Harness.startShop()
        val activity = Robolectric.buildActivity(PermissionActivity::class.java).setup().get()
        val login = HttpRequester(activity)
        login.isAutoCookieManager = true
        val answer = runBlocking {
            login.request(ResourceWingLogin(shop.baseUrl()).apply { setParams(mapOf("member_id" to "tester", "pwd" to "test1234", "exec_file" to "member/login.exe.php")) })
        } as JSONObject
        assertTrue(answer.getBoolean("success"))
        // The shop holds exactly one session, and the cookie manager now keeps its id as PHPSESSID
        // for the shop's URL.
        assertTrue(CookieManager.getInstance().getCookie(shop.baseUrl()).contains("PHPSESSID=" + shop.sessions.keys.single()))
        val progress = ShadowDialog.getShownDialogs().single()
        // The login showed one progress dialog, and it is closed once the request ends.
        assertFalse(progress.isShowing)

        val reported = failure(HttpRequester(activity), ApiFormApp(activity).params(mapOf("mode" to "no_such_mode")))
        assertEquals(9000, reported.code)
        // The toast shows the failure's own message.
        assertEquals(reported.message, ShadowToast.getTextOfLatestToast())

        val quiet = HttpRequester(activity)
        quiet.quiet = true
        assertEquals(404, failure(quiet, ApiRequest(shop.baseUrl() + "/intro/none.png")).code)
        // Still only the toast from the 9000 failure; the quiet requester showed none.
        assertEquals(1, ShadowToast.shownToastCount())

        shop.stop()
        // With the shop stopped, the API request's failure carries code -1.
        assertEquals(-1, failure(quiet, ApiFormApp(activity).params(mapOf("mode" to "check_apikey"))).code)
    }
}
