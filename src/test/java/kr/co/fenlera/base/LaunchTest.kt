/*
 * Robolectric tests that launch WMainActivity against a local ShopServer and check what the launch
 * leaves behind: the requests the server recorded, the "_pref_app" preferences, cookies, toasts,
 * dialogs and the web view's last URL. Each test gets a fresh server from Harness.startShop in
 * setUp, with a push token already stored, and stops it in tearDown. launch() starts with empty
 * preferences, so the permission notice and the first-launch steps run. laterLaunch() marks both
 * as already done, so those tests skip PermissionActivity. Server calls finish on background
 * threads, so waits go through Harness.runUntil, which keeps running the main looper.
 */
package kr.co.fenlera.base

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.widget.TextView
import app.storage.prefs.AppPreferences
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import java.io.File
import java.time.Duration
import kr.co.fenlera.base.core.PermissionActivity
import kr.co.fenlera.base.core.WMainActivity
import kr.co.fenlera.base.core.WWebView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import stubs.ShopServer

/** Launch to the shop page: intro, permission notice, startup requests, first-launch steps, re-login, links, back, update. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /**
     * Assigned in setUp for each test; the tests read its recorded requests, tokens, sessions and
     * push agreements.
     */
    private lateinit var shop: ShopServer
    /**
     * A getter rather than a stored value, so each access reads the preferences of the current
     * test's application.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("_pref_app", 0)

    @Before
    fun setUp() {
        // startShop points api.url and api.key at the new server and clears AppConfig.instance, so
        // the activity reads the new address.
        shop = Harness.startShop()
        // Stores a push token up front; add_token sends it, which is why "token-1" shows up in
        // shop.tokens and shop.matches.
        prefs.edit().putString("kGCM_KEY", "token-1").commit()
    }

    /**
     * Stops the server after each test, including tests that already stopped it themselves.
     */
    @After
    fun tearDown() = shop.stop()

    /**
     * setup() runs create, start and resume; with the preferences still empty, this takes the
     * first-launch path.
     */
    private fun launch() = Robolectric.buildActivity(WMainActivity::class.java).setup().get()

    private fun laterLaunch(intent: Intent? = null) = Harness.laterLaunch(intent).get()

    /**
     * The !! operators make a test fail at once if the root fragment or its web view is missing.
     */
    private fun webView(main: WMainActivity): WWebView = main.findWebRootFragment()!!.webView!!

    private fun loadedUrl(main: WMainActivity) = Harness.loadedUrl(main)

    /** The user answers the permission notice, then the system's notification permission prompt. */
    private fun answerPermissions(main: WMainActivity, allow: Boolean) {
        // The first activity the main activity starts for a result has to be the permission
        // notice; otherwise the class name check fails.
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(PermissionActivity::class.java.name, request.intent.component!!.className)
        // The notice is built from the same intent, so it gets the same extras; clicking confirm
        // sets the result code that is then passed back to the main activity.
        val notice = Robolectric.buildActivity(PermissionActivity::class.java, request.intent).setup().get()
        notice.findViewById<View>(R.id.permission_confirm).performClick()
        shadowOf(main).receiveResult(request.intent, shadowOf(notice).resultCode, null)
        // After the notice, the only thing the main activity asks for is POST_NOTIFICATIONS.
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        // The grant is applied before the callback, so a permission check made inside the callback
        // matches the result it was given.
        if (allow) shadowOf(main.application).grantPermissions(*asked.requestedPermissions)
        // 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(if (allow) 0 else -1))
    }

    @Test
    fun firstLaunchAsksConsentRegistersAndShowsShopThenDropsIntro() {
        val main = launch()
        answerPermissions(main, allow = true)
        // Only after notifications are allowed does the app fetch the marketing message and show
        // it as a popup; the positive button accepts it.
        Harness.runUntil("the consent popup") { ShadowAlertDialog.getLatestAlertDialog() != null }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        val url = loadedUrl(main)
        // The page URL is the server's base URL with "device=app" as its query.
        assertEquals(shop.baseUrl() + "?device=app", url)
        assertTrue(CookieManager.getInstance().getCookie(shop.baseUrl()).contains("wisamall_access_device=APP"))
        // The expected order: first-launch consent (get_marketing_msg, then set_push_agree_tot)
        // runs before add_token.
        assertEquals(listOf("check_apikey", "get_intro", "get_theme", "get_marketing_msg", "set_push_agree_tot", "add_token"),
            shop.apiRequests.map { it["mode"] })
        assertEquals("token-1", shop.tokens.values.single())
        assertTrue(prefs.getBoolean("kPushKeyOK2", false))
        // kFirstProcessV2 is false once the first-launch steps have run, so a later launch skips
        // them.
        assertFalse(prefs.getBoolean("kFirstProcessV2", true))
        val intro = main.findIntroFragment()!!
        // The intro info saved from get_intro lists parts whose files have been downloaded to
        // disk; the first part's file must exist.
        val part = JSONObject(prefs.getString("kIntroInfoV4", "")!!).getJSONArray("part").getJSONObject(0)
        assertTrue(File(part.getString("file")).exists())
        assertEquals(View.VISIBLE, intro.splashContainer!!.getChildAt(0).visibility)

        showPageAndWaitForIntroToGo(main, url)
    }

    /** The page becomes visible; the intro then fades out and is removed. */
    private fun showPageAndWaitForIntroToGo(main: WMainActivity, url: String) {
        // The web view does not render in Robolectric, so the client's onPageCommitVisible is
        // called directly. Each round of the wait moves the clock 300 ms so the fade-out animation
        // can finish.
        webView(main).webViewClient.onPageCommitVisible(webView(main), url)
        Harness.runUntil("the intro to fade out") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            main.findIntroFragment() == null
        }
    }

    @Test
    fun firstLaunchWithoutNotificationsRecordsRefusalAndGoesOn() {
        // With notifications refused, no consent popup appears; the server still records a single
        // "N", and the first-launch flags are set as usual.
        val main = launch()
        answerPermissions(main, allow = false)
        assertEquals(shop.baseUrl() + "?device=app", loadedUrl(main))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // The refusal is sent in the background, so the test waits for it rather than asserting
        // right away.
        Harness.runUntil("the refusal") { shop.pushAgrees.isNotEmpty() }
        assertEquals("N", shop.pushAgrees.values.single())
        assertFalse(prefs.getBoolean("kFirstProcessV2", true))
        assertTrue(prefs.getBoolean("kPushKeyOK2", false))
    }

    @Test
    fun laterLaunchSkipsNoticeAndRunsStartupRequests() {
        // The server offers a Lottie JSON intro, while the stored intro info points to a file cut
        // off mid-JSON.
        shop.introFile = "splash.json"
        // A stored Lottie intro cut short shows black until the new one is downloaded
        val cut = File(RuntimeEnvironment.getApplication().filesDir, "cut.json").apply { writeText("{\"v\":") }
        prefs.edit().putString("kIntroInfoV4", """{"part":[{"file":"$cut","fileType":"json"}]}""").commit()
        val main = laterLaunch()
        val url = loadedUrl(main)
        assertEquals(shop.baseUrl() + "?device=app", url)
        // A later launch starts no notice activity and sends only four requests: there is no
        // marketing message or push agreement.
        assertNull(shadowOf(main).nextStartedActivity)
        assertEquals(listOf("check_apikey", "get_intro", "get_theme", "add_token"), shop.apiRequests.map { it["mode"] })
        // check_apikey's answer is stored: the API URL and the account ID come back from the
        // server.
        assertEquals(shop.baseUrl(), prefs.getString("kApiUrl", ""))
        assertEquals("fenlera", prefs.getString("kAccountID", ""))
        // Index 2 of the splash container holds the Lottie view. A non-null composition means the
        // newly downloaded file parsed, not the truncated one.
        val splash = main.findIntroFragment()!!.splashContainer!!.getChildAt(2) as LottieAnimationView
        assertEquals(View.VISIBLE, splash.visibility)
        assertTrue((splash.drawable as LottieDrawable).composition != null)
        // The splash ends before the page becomes visible
        Harness.runUntil("the splash to end") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); !splash.isAnimating }
        showPageAndWaitForIntroToGo(main, url)
    }

    @Test
    fun refusalsCloseTheApp() {
        // Cancelling the notice finishes the activity.
        val cancelled = launch()
        val request = shadowOf(cancelled).nextStartedActivityForResult
        shadowOf(cancelled).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertTrue(cancelled.isFinishing)

        // The key no longer matches the server's. With no stored account ID, the app closes
        // without any toast.
        System.setProperty("api.key", "another-app")
        val quiet = laterLaunch()
        Harness.runUntil("the quiet close") { quiet.isFinishing }
        assertEquals(0, ShadowToast.shownToastCount())

        // With an account ID stored, the same refusal shows the unregistered-app toast before
        // closing.
        prefs.edit().putString("kAccountID", "fenlera").commit()
        val noticed = laterLaunch()
        Harness.runUntil("the close") { noticed.isFinishing }
        assertEquals("등록되지 않은 앱입니다. 앱을 종료합니다.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun otherFailureWithServiceNoticeGoesOnToThePage() {
        // Account, API URL and URL parameter are stored before the server stops. The failed
        // startup request shows the network toast, but the page still loads from those stored
        // values and the activity stays open.
        prefs.edit().putString("kAccountID", "fenlera").putString("kApiUrl", shop.baseUrl()).putString("kUrlParam", "device=app").commit()
        shop.stop()
        val main = laterLaunch()
        assertEquals(shop.baseUrl() + "?device=app", loadedUrl(main))
        assertEquals("네트워크 연결을 확인해 주세요.", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
    }

    @Test
    fun tamperedBuildShowsNoticeWhoseButtonClosesTheApp() {
        // Setting Build.TAGS to "test-keys" makes the app show its tamper notice, and the notice's
        // positive button finishes the activity.
        ReflectionHelpers.setStaticField(Build::class.java, "TAGS", "test-keys")
        val main = launch()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("앱 위변조 알림", shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.isFinishing)
    }

    @Test
    fun savedMemberLogsInAgainBeforeThePage() {
        // With a saved member, a login request runs before the page. The server ends up with one
        // session for that user, a PHPSESSID cookie, login status "Y" and the push token matched
        // to the user.
        AppPreferences(RuntimeEnvironment.getApplication()).saveUserInfo(JSONObject().put("userId", "tester").put("password", "test1234"))
        val main = laterLaunch()
        loadedUrl(main)
        assertEquals("tester", shop.sessions.values.single())
        assertTrue(CookieManager.getInstance().getCookie(shop.baseUrl()).contains("PHPSESSID="))
        assertEquals("Y", shop.loginStats["tester"])
        assertEquals("tester", shop.matches["token-1"])
    }

    @Test
    fun refusedLoginClearsSavedMemberAndReportsN() {
        // A wrong password gets status "N", removes the saved user info and matches no token.
        AppPreferences(RuntimeEnvironment.getApplication()).saveUserInfo(JSONObject().put("userId", "tester").put("password", "wrong"))
        val main = laterLaunch()
        loadedUrl(main)
        assertEquals("N", shop.loginStats["tester"])
        assertNull(AppPreferences(main).getUserInfo())
        assertTrue(shop.matches.isEmpty())
    }

    @Test
    fun deepLinksAndPageIntentsLoadShopPages() {
        val main = laterLaunch(Intent(Intent.ACTION_VIEW, Uri.parse("fenlera://page?goods/list.php")))
        assertEquals(shop.baseUrl() + "/goods/list.php", loadedUrl(main))
        val controller = Harness.laterLaunch()
        loadedUrl(controller.get())
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("fenlera://wisaapp?page=event.php")))
        assertEquals(shop.baseUrl() + "/event.php", shadowOf(webView(controller.get())).lastLoadedUrl)
        // Another app's page intent loads nothing off the shop's site
        for (page in listOf("https://x.test/", "javascript:f()")) controller.newIntent(Intent().putExtra("type", "load_page").putExtra("page", page))
        assertEquals(shop.baseUrl() + "/event.php", shadowOf(webView(controller.get())).lastLoadedUrl)
    }

    @Test
    fun backTwiceWithinFiveSecondsFinishes() {
        // The first back press only shows the snackbar; idle() lets it be posted. The second press
        // comes straight after, inside the window, and finishes the activity.
        val main = laterLaunch()
        main.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(main.isFinishing)
        assertEquals("뒤로 버튼을 한번더 누르시면 종료됩니다.", main.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun playUpdateStartsImmediateElseFlexibleAndCompletesDownload() {
        val main = laterLaunch()
        loadedUrl(main)
        val fake = FakeAppUpdateManager(main)
        // "appUpdateManager$delegate" is the field Kotlin generates for a lazy property. Replacing
        // it with lazyOf(fake) makes checkForAppUpdate use the fake.
        ReflectionHelpers.setField(main, "appUpdateManager\$delegate", lazyOf(fake))
        // When an IMMEDIATE update is offered, the app starts the immediate flow.
        fake.setUpdateAvailable(2, AppUpdateType.IMMEDIATE)
        main.checkForAppUpdate()
        Harness.runUntil("the immediate flow") { fake.isImmediateFlowVisible }

        val flexible = FakeAppUpdateManager(main)
        ReflectionHelpers.setField(main, "appUpdateManager\$delegate", lazyOf(flexible))
        // When only a FLEXIBLE update is offered, the app asks for confirmation. Once the download
        // completes, it must call completeUpdate, which is what makes the fake show its install
        // splash screen.
        flexible.setUpdateAvailable(2, AppUpdateType.FLEXIBLE)
        main.checkForAppUpdate()
        Harness.runUntil("the flexible flow") { flexible.isConfirmationDialogVisible }
        flexible.userAcceptsUpdate()
        flexible.downloadStarts()
        flexible.downloadCompletes()
        Harness.runUntil("the install") { flexible.isInstallSplashScreenVisible }
    }
}
