/*
 * Robolectric tests that start push handling, the notice screen (WNofiActivity), the settings
 * switch (WSettingActivity), marketing consent and the theme from the same entry points the app
 * uses: FCM service callbacks, the content intents of posted notifications, activity intents, and
 * WMainActivity through Harness.laterLaunch. JUnit creates a new instance for each test, so the
 * server field starts a fresh ShopServer for every test, and tearDown stops it. DebugShadow is
 * installed as a shadow, and one test checks its on flag. Results are read back from "_pref_app",
 * the server's recorded requests, the shadow NotificationManager and the broadcasts the
 * application sent.
 */
package kr.co.fenlera.base

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.graphics.Insets
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import app.intro.TransportBackendAdapter
import app.storage.prefs.AppPreferences
import app.ui.agreement.AgreeDialog
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.provider.FirebaseInitProvider
import kr.co.fenlera.base.core.WMainActivity
import kr.co.fenlera.base.core.WNofiActivity
import kr.co.fenlera.base.core.WSettingActivity
import kr.co.fenlera.base.core.fragments.WebSingleFragment
import kr.co.fenlera.base.core.gcm.PushMessageHandler
import kr.co.fenlera.base.core.gcm.WFirebaseMessageService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import push.ServiceTokenReceiver
import stubs.ShopServer
import java.net.URL
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Base64
import java.util.Date

/** Push, the notice screen, settings, marketing consent and the theme, each from where the app starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DebugShadow::class])
class PushNoticeTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("_pref_app", 0)
    private val shop: ShopServer = Harness.startShop()

    @After
    fun tearDown() = shop.stop()

    @Test
    fun tokenIsStoredAndRegistered() {
        // service() sets up Firebase before it creates the service.
        val service = service()
        // Without Google's servers the token task fails here: its success listener, as onCreate adds it, gets the token
        TransportBackendAdapter(ServiceTokenReceiver(service, 0), 1).onSuccess("token-1")
        assertEquals("token-1", prefs.getString("kGCM_KEY", ""))
        // With the flag set, the same token keeps it set. A different token replaces kGCM_KEY and
        // clears kPushKeyOK2, so the next launch registers the token again.
        prefs.edit().putBoolean("kPushKeyOK2", true).commit()
        service.onNewToken("token-1")
        assertTrue(prefs.getBoolean("kPushKeyOK2", false))
        service.onNewToken("token-2")
        assertEquals("token-2", prefs.getString("kGCM_KEY", ""))
        assertFalse(prefs.getBoolean("kPushKeyOK2", true))

        // On the next launch, add_token registers "token-2" under the device UUID and sets
        // kPushKeyOK2 again.
        loadedMain()
        assertEquals("token-2", shop.tokens[AppPreferences(app).getDeviceUuid()])
        assertTrue(prefs.getBoolean("kPushKeyOK2", false))
    }

    @Test
    fun pushRaisesBadgeAndPostsNotification() {
        // A badge receiver is added first, so the launcher's badge broadcasts have somewhere to
        // go.
        launcher()
        loadedMain()
        assertEquals(0, badge())
        val service = service()
        val link = shop.baseUrl() + "/event/sale.php"
        // An "individual" push raises kAppBadge from 0 to 1; the "direct" push that follows leaves
        // it at 1.
        service.onMessageReceived(RemoteMessage(bundleOf("type" to "individual", "push_seq" to "7", "title" to "세일", "message" to "오늘만", "link" to link)))
        assertEquals(1, prefs.getInt("kAppBadge", 0))
        service.onMessageReceived(RemoteMessage(bundleOf("type" to "direct", "push_seq" to "8", "message" to "바로가기")))
        assertEquals(1, prefs.getInt("kAppBadge", 0))

        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Posting happens off the caller's thread, so the test waits for both notifications. Each
        // one's id is its push_seq, which is why getNotification(7) finds the first.
        Harness.runUntil("the notifications") { manager.size() == 2 }
        val notification = manager.getNotification(7)
        assertEquals("세일", notification.extras.getString("android.title"))
        assertEquals(1, badge())

        // The debugging broadcast turns DebugShadow.on to true once the main looper has run.
        app.sendBroadcast(Intent("kr.co.fenlera.ACTION.DEBUGGING"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(DebugShadow.on)
    }

    @Test
    fun notificationTapOpensItsPage() {
        val controller = loadedMain()
        val webView = controller.get().findWebRootFragment()!!.webView!!
        val link = shop.baseUrl() + "/goods/1.php"
        // An "individual" tap loads its link when the link is on the server's site. The off-site
        // link in the next tap leaves the last URL unchanged.
        controller.newIntent(tap("individual", "21", link))
        assertEquals(link, shadowOf(webView).lastLoadedUrl)
        controller.newIntent(tap("individual", "25", "https://x.test/"))
        assertEquals(link, shadowOf(webView).lastLoadedUrl)

        // Direct: its link, then push_read's page (none for 22)
        controller.newIntent(tap("direct", "22", link + "?d"))
        assertEquals("$link?d", shadowOf(webView).lastLoadedUrl)
        // For push 23 the server has a page, so after the link the app loads the page push_read
        // returns. The server's record of reads holds only "23".
        shop.pushes["23"] = shop.baseUrl() + "/event/direct.php"
        controller.newIntent(tap("direct", "23", link))
        Harness.runUntil("the push's page") { shadowOf(webView).lastLoadedUrl == shop.pushes["23"] }
        assertEquals(listOf("23"), shop.pushReads)

        // A "notice" tap opens WNofiActivity instead of loading a page, passing link, type and
        // push_seq on as extras.
        controller.newIntent(tap("notice", "24", link))
        val notice = shadowOf(controller.get()).nextStartedActivity
        assertEquals(WNofiActivity::class.java.name, notice.component!!.className)
        assertEquals(listOf(link, "notice", "24"), listOf("link", "type", "push_seq").map { notice.getStringExtra(it) })
    }

    @Test
    fun noticeScreenLoadsNoticesAndScrolls() {
        // Before the screen opens: a badge count of 3, the account and API URL, a theme status bar
        // color and a saved user.
        prefs.edit().putInt("kAppBadge", 3).putString("kAccountID", "fenlera").putString("kApiUrl", shop.baseUrl())
            .putString("kThemeInfoV2", """{"status_bar_color":"#336699"}""").commit()
        AppPreferences(app).saveUserInfo(JSONObject().put("userId", "tester"))
        shop.pushes.putAll(mapOf("30" to shop.baseUrl() + "/notice/30", "31" to shop.baseUrl() + "/notice/31"))
        val intent = Intent(app, WNofiActivity::class.java).putExtra("type", "notice").putExtra("push_seq", "31")
        val screen = Robolectric.buildActivity(WNofiActivity::class.java, intent).setup().get()
        // Opening the screen clears the badge to 0, sends the PUSH broadcast and applies the theme
        // color; "#336699" becomes the opaque 0xFF336699.
        assertEquals(0, prefs.getInt("kAppBadge", -1))
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "kr.co.fenlera.magic.PUSH" })
        assertEquals(0xFF336699.toInt(), screen.window.statusBarColor)

        val webView = (screen.supportFragmentManager.findFragmentById(R.id.main_fragment) as WebSingleFragment).webView!!
        Harness.runUntil("the notice page") { shadowOf(webView).lastLoadedUrl != null }
        val url = shadowOf(webView).lastLoadedUrl
        // The notice URL is built from kApiUrl with page_view=notice, the account ID and
        // view=view. The headers carry the device UUID and user ID in URL-safe Base64, and the
        // push sequence as plain text.
        assertEquals(shop.baseUrl() + "?page_view=notice&account_id=fenlera&view=view", url)
        val encode = { text: String -> Base64.getUrlEncoder().encodeToString(text.toByteArray()) }
        assertEquals(
            mapOf("MAGIC_DEVICE_ID" to encode(AppPreferences(app).getDeviceUuid()), "MAGIC_NOTIFI_SEQ" to "31", "MAGIC_USER_ID" to encode("tester")),
            shadowOf(webView).lastAdditionalHttpHeaders
        )
        // The page the web view fetches, with those headers, from the stand-in
        val connection = URL(url).openConnection()
        // The connection is sent the web view's headers, so the server sees the same user and
        // sequence the web view would.
        shadowOf(webView).lastAdditionalHttpHeaders.forEach(connection::setRequestProperty)
        val page = connection.getInputStream().readBytes().toString(Charsets.UTF_8)
        // The page has the account's title and the user's name, marks notice 31 as read and leaves
        // 30 unmarked; the server records a read only for 31.
        assertTrue(page, listOf("<title>fenlera 알림</title>", "tester님의 알림", "알림 31</a> (읽음)", "알림 30</a></li>").all { page.contains(it) })
        assertEquals(listOf("31"), shop.pushReads)

        val bar = screen.findViewById<View>(R.id.wisa_navibar)
        // Scrolls to a position, runs the clock for a second so the bar's animation finishes, then
        // returns the bar's translationY.
        val scroll = { top: Int -> webView.scrollTo(0, top); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); bar.translationY }
        val hidden = -bar.height.toFloat()
        // Traced through: the bar stays shown at 15 and 25, hides at 26, stays hidden back at 0,
        // shows at 1 and 30, and hides at 31.
        assertEquals(listOf(0f, 0f, hidden, hidden, 0f, 0f, hidden), listOf(15, 25, 26, 0, 1, 30, 31).map(scroll))
        // After onPageFinished, staying at 31 leaves the bar shown, and it has kept a non-zero
        // height.
        webView.webViewClient.onPageFinished(webView, url)
        assertEquals(0f, scroll(31))
        assertTrue(bar.height > 0)

        // With two history entries, the first back press goes back in the web view. The second
        // finds nothing to go back to and finishes the screen.
        shadowOf(webView).pushEntryToHistory(url)
        shadowOf(webView).pushEntryToHistory(shop.baseUrl() + "/notice/1")
        screen.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(screen.isFinishing)
        screen.onBackPressedDispatcher.onBackPressed()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun settingsSwitchAsksForConsent() {
        // settings() turns notifications off in NotificationManager, so the switch starts
        // unchecked.
        val screen = settings()
        val switch = screen.findViewById<SwitchCompat>(R.id.notification_switch)
        assertFalse(switch.isChecked)
        for (grant in listOf(false, true)) {
            // A click checks the switch and opens the app's details settings. On return, the
            // switch stays on only if the permission was granted there.
            switch.performClick()
            assertTrue(switch.isChecked)
            val request = shadowOf(screen).nextStartedActivityForResult
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, request.intent.action)
            assertEquals("package:kr.co.fenlera.base", request.intent.dataString)
            if (grant) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            shadowOf(screen).receiveResult(request.intent, 0, null)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(grant, switch.isChecked)
        }
        // Once notifications are allowed, the consent popup appears. "No" sends "N" and turns the
        // switch off, and "Yes" after the next click sends "Y" and turns it on.
        answer(AlertDialog.BUTTON_NEGATIVE, "N")
        Harness.runUntil("the switch off") { !switch.isChecked }
        switch.performClick()
        answer(AlertDialog.BUTTON_POSITIVE, "Y")
        Harness.runUntil("the switch on") { switch.isChecked }
        // Switching off again sends "N" without showing a popup.
        switch.performClick()
        Harness.runUntil("N") { agrees().last() == "N" }
        assertFalse(switch.isChecked)
    }

    @Test
    fun marketingConsentPopups() {
        // With the permission already granted, the click goes straight to the popup, which uses
        // the server's marketing title and message.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        var screen = settings()
        screen.findViewById<View>(R.id.notification_switch).performClick()
        Harness.runUntil("the consent popup") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val popup = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(shop.marketingTitle, shadowOf(popup).title)
        assertEquals(shop.marketingMessage, shadowOf(popup).message)
        // The button labels are "Agree" and "Disagree" in Korean.
        assertEquals("동의", popup.getButton(AlertDialog.BUTTON_POSITIVE).text)
        assertEquals("미동의", popup.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        // Agreeing opens the benefit page as a started activity and shows a snackbar with today's
        // date in yyyy.MM.dd.
        answer(AlertDialog.BUTTON_POSITIVE, "Y")
        Harness.runUntil("the benefit page") { shadowOf(screen).peekNextStartedActivity() != null }
        assertEquals(shop.baseUrl() + "/event/benefit.php", shadowOf(screen).nextStartedActivity.dataString)
        val agreed = "마케팅 푸시알림이 허용 처리되었습니다. Fenlera (" + SimpleDateFormat("yyyy.MM.dd").format(Date()) + ")"
        Harness.runUntil(agreed) { screen.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text.toString() == agreed }

        // The shop's own agree page, from check_apikey's marketing_url on the next launch
        shop.marketingPage = true
        // After this launch, check_apikey has supplied marketing_url, so the switch now opens
        // AgreeDialog on the server's agree page.
        loadedMain()
        for (url in listOf(ShopServer.REFUSE_URL, ShopServer.AGREE_URL)) {
            // Recorded requests are cleared each round, so agrees() only covers the current
            // answer.
            shop.apiRequests.clear()
            screen = settings()
            val switch = screen.findViewById<SwitchCompat>(R.id.notification_switch)
            switch.performClick()
            Harness.runUntil("the agree page") { ShadowDialog.getLatestDialog() is AgreeDialog && ShadowDialog.getLatestDialog().isShowing }
            val dialog = ShadowDialog.getLatestDialog() as AgreeDialog
            assertEquals(shop.baseUrl() + "/marketing/agree.php", shadowOf(dialog.webView).lastLoadedUrl)
            // The web view client takes over navigation to the refuse or agree URL, closes the
            // dialog and sets the switch to match: off for refuse, on for agree.
            assertTrue(dialog.webView.webViewClient.shouldOverrideUrlLoading(dialog.webView, Harness.request(url)))
            assertFalse(dialog.isShowing)
            Harness.runUntil("the answer") { switch.isChecked == (url == ShopServer.AGREE_URL) }
        }
        Harness.runUntil("Y") { agrees() == listOf("Y") }
    }

    @Test
    fun themeDrawsBarsInsetsAndBadge() {
        launcher()
        prefs.edit().putInt("kAppBadge", 4).commit()
        // Each round changes themeVersion, so the launch fetches the new color and full-screen
        // setting rather than reusing the stored theme.
        for (full in listOf("N", "Y")) {
            shop.statusBarColor = if (full == "N") "#112233" else "#EEEEEE"
            shop.fullScreen = full
            shop.themeVersion++
            val controller = loadedMain()
            val main = controller.get()
            assertEquals(Color.parseColor(shop.statusBarColor), main.window.statusBarColor)
            // Light status bar icons are used only for the full-screen round, whose color is
            // "#EEEEEE".
            assertEquals(full == "Y", WindowCompat.getInsetsController(main.window, main.window.decorView).isAppearanceLightStatusBars)
            // System bars take 24 px at the top and 48 px at the bottom.
            val insets = WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48)).build()
            ViewCompat.dispatchApplyWindowInsets(main.window.decorView, insets)
            val layout = main.findViewById<View>(R.id.main_fragment)
            val webView = main.findWebRootFragment()!!.webView!!
            // The insets script is run when the page becomes visible, so onPageCommitVisible is
            // called directly to capture it.
            webView.webViewClient.onPageCommitVisible(webView, shadowOf(webView).lastLoadedUrl)
            val script = shadowOf(webView).lastEvaluatedJavascript
            if (full == "N") {
                // Without full screen, the layout is padded by the insets and the page's top
                // variable is 0.
                assertEquals(listOf(24, 48), listOf(layout.paddingTop, layout.paddingBottom))
                assertTrue(script, script.contains("'--safe-magicapp-top','0.0px'"))
            } else {
                // In full screen, the layout gets no padding. The page is given the insets in dp:
                // 24 / density at the top and 48 / density at the bottom.
                assertEquals(listOf(0, 0), listOf(layout.paddingTop, layout.paddingBottom))
                val density = main.resources.displayMetrics.density
                assertTrue(script, script.contains("'--safe-magicapp-top','${24 / density}px'") && script.contains("'${48 / density}px'"))
            }
            // The stored badge count of 4 is broadcast again on each launch.
            assertEquals(4, badge())
            // Each round's activity is destroyed before the next one launches.
            controller.destroy()
        }
    }

    /** FCM's service, with Firebase set up as the app's process start does (FirebaseInitProvider). */
    private fun service(): WFirebaseMessageService {
        // Registering FirebaseInitProvider sets up Firebase, as it is at process start; only then
        // is the service created.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "kr.co.fenlera.base.firebaseinitprovider")
        return Robolectric.buildService(WFirebaseMessageService::class.java).create().get()
    }

    /** WMainActivity on a later launch, once its web view has loaded the shop. */
    private fun loadedMain(): ActivityController<WMainActivity> = Harness.laterLaunch().also { Harness.loadedUrl(it.get()) }

    private fun settings(): WSettingActivity {
        // Notifications are turned off for the whole app before the screen is built, so the switch
        // starts unchecked.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        return Robolectric.buildActivity(WSettingActivity::class.java).setup().get()
    }

    /**
     * The marketing_agree value of each set_push_agree_tot request, in the order the requests
     * arrived.
     */
    private fun agrees() = shop.apiRequests.filter { it["mode"] == "set_push_agree_tot" }.map { it["marketing_agree"] }

    /** Answers the built-in consent popup; its listener sends the answer once. */
    private fun answer(button: Int, vararg sent: String) {
        // Waits until the popup is showing, then clears the recorded requests so the check below
        // sees only this answer. The reset stops the next wait from finding this dialog again.
        Harness.runUntil("the consent popup") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        shop.apiRequests.clear()
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        Harness.runUntil(sent.joinToString()) { agrees() == sent.toList() }
        ShadowAlertDialog.reset()
    }

    /** The tap on the notification PushMessageHandler posts for a push of this type. */
    private fun tap(type: String, seq: String, link: String): Intent {
        // PushMessageHandler posts the notification under push_seq as its id, so seq has to parse
        // as an Int. The returned intent is the one saved in its content PendingIntent.
        PushMessageHandler.handle(app, bundleOf("type" to type, "push_seq" to seq, "link" to link))
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        return shadowOf(manager.getNotification(seq.toInt()).contentIntent).savedIntent
    }

    /** A launcher that shows badges (ShortcutBadger's broadcast), and the last count it got. */
    private fun launcher() {
        // Adds a receiver component that declares BADGE_COUNT_UPDATE, as a launcher that shows
        // badges would.
        val receiver = ComponentName("home.launcher", "home.launcher.Badges")
        shadowOf(app.packageManager).addReceiverIfNotPresent(receiver)
        shadowOf(app.packageManager).addIntentFilterForReceiver(receiver, IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"))
    }

    /**
     * Reads the count from the latest badge broadcast, or -1 if it has no count; it throws if no
     * badge broadcast was sent.
     */
    private fun badge() = shadowOf(app).broadcastIntents.last { it.action == "android.intent.action.BADGE_COUNT_UPDATE" }.getIntExtra("badge_count", -1)
}
