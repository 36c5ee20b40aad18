/*
 * Shows a notification page in a WebSingleFragment under a navigation bar. The bar hides while the
 * user scrolls down and returns on upward scrolling or when a page finishes loading. onCreate
 * clears the stored badge count and sends the push broadcast that WMainActivity listens for.
 * onPostCreate then builds the notice address and extras and posts the load onto the bar's view
 * queue. Back presses step through web view history before finishing the activity.
 */
package kr.co.fenlera.base.core

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import app.bridge.WebViewClientListener
import crypto.CryptoConstants
import kr.co.fenlera.base.core.fragments.WebSingleFragment
import kr.co.fenlera.common.http.ApiFormApp
import app.storage.prefs.AppPreferences
import kr.co.fenlera.base.R
import app.ui.BaseActivity
import app.ui.PostAction
import app.ui.ScrollListener

class WNofiActivity : BaseActivity(), ScrollListener, WebViewClientListener {

    private lateinit var wisaNavibar: View

    // 스크롤 임계값 (20px)
    private val scrollThreshold = 20

    /**
     * Scroll distance gathered toward the next toggle; it is reset to 0 on each hide or show.
     */
    private var scrollDelta = 0
    private var navibarVisible = true

    /**
     * The threshold is checked before dy is added, and dy only counts when it moves toward a
     * toggle. E.g. while visible, calls with dy 15, 10, 5: the first leaves delta at 15, and the
     * second sees 15, which is not above 20, and makes it 25. The third hides the bar and resets
     * delta, and its own dy then does not count because the bar is now hidden.
     */
    override fun onScrolled(dy: Int) {
        // 스크롤 방향 및 임계값 체크
        if (scrollDelta > scrollThreshold && navibarVisible) {
            // 아래로 스크롤: 네비게이션 바 숨김
            if (navibarVisible) {
                wisaNavibar.animate()
                    .translationY(-wisaNavibar.height.toFloat())
                    .setInterpolator(AccelerateInterpolator(2f))
                    .start()
                navibarVisible = false
                scrollDelta = 0
            }
        } else if (scrollDelta < -scrollThreshold && !navibarVisible) {
            // 위로 스크롤: 네비게이션 바 노출
            showNavibar()
        }

        // 스크롤 델타 누적
        if ((navibarVisible && dy > 0) || (!navibarVisible && dy < 0)) {
            scrollDelta += dy
        }
    }

    private fun showNavibar() {

        // Keeps repeated calls, such as one per onPageFinished, from restarting the animation or
        // clearing the gathered delta while the bar is already shown.
        if (navibarVisible) return

        wisaNavibar.animate()
            .translationY(0f)
            .setInterpolator(DecelerateInterpolator(2f))
            .start()
        navibarVisible = true
        scrollDelta = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_noti)
        wisaNavibar = findViewById(R.id.wisa_navibar)

        // 전역 쿠키 및 뱃지 제어
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
        }

        // commit writes synchronously, so the badge is 0 before the broadcast below is sent.
        getSharedPreferences("_pref_app", MODE_PRIVATE).edit()
            .putInt("kAppBadge", 0).commit()

        // The action matches the filter WMainActivity registers, so a running main activity's
        // PushReceiver hears it.
        sendBroadcast(Intent("kr.co.fenlera.magic.PUSH"))

        // 뒤로가기 제어
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleBackPress(this@WNofiActivity)
            }
        })
    }

    companion object {

        private fun handleBackPress(activity: AppCompatActivity) {
            // Finishes only when the web view has no history or no WebSingleFragment sits in
            // main_fragment.
            val webView = (activity.supportFragmentManager.findFragmentById(R.id.main_fragment) as? WebSingleFragment)?.webView

            if (webView?.canGoBack() == true) {
                webView.goBack()
            } else {
                activity.finish()
            }
        }
    }


    override fun onDestroy() {
        (supportFragmentManager.findFragmentById(R.id.main_fragment) as? WebSingleFragment)?.let {

            // commitAllowingStateLoss is used because instance state may already be saved by
            // onDestroy, where a plain commit would throw.
            supportFragmentManager.beginTransaction()
                .remove(it)
                .commitAllowingStateLoss()
        }

        super.onDestroy()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        val type = intent.getStringExtra("type")
        val push_seq = intent.getStringExtra("push_seq")

        // 초기 로딩 로직
        val isNotice = "notice" == type
        val api = getSharedPreferences("_pref_app", MODE_PRIVATE)
            .getString("kAccountID", "")!!

        // A base URL ending in /api has that suffix dropped before the notice view query with the
        // kAccountID preference is appended.
        var urlString = "${ApiFormApp.config().getConfigValue("api.url").removeSuffix("/api")}?page_view=notice&account_id=${api}&view=view"
        val fragment = supportFragmentManager.findFragmentById(R.id.main_fragment) as? WebSingleFragment

        // 이벤트 데이터 전송
        val extras = HashMap<String, String>()

        // A failure while gathering user or device data is only logged; the page still loads with
        // whatever extras were set before it.
        try {
            val userId = AppPreferences(this@WNofiActivity).getUserInfo()?.optString("userId") ?: ""
            val deviceId = AppPreferences(this@WNofiActivity).getDeviceUuid()
            extras["MAGIC_DEVICE_ID"] = CryptoConstants.encode(deviceId)
            extras["MAGIC_NOTIFI_SEQ"] = push_seq ?: ""

            // The user id extra is added only when the stored user info has a non-empty userId.
            if (userId.length > 0) {
                extras["MAGIC_USER_ID"] = CryptoConstants.encode(userId!!)
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }

        // Posting runs the load later on the main thread, after onPostCreate has returned.
        wisaNavibar.post(PostAction(this, fragment, urlString, extras, 0))
    }


    override fun onResume() {
        super.onResume()
        refreshOnResume()
    }


    override fun visiableWebView(webView: WebView?) {
    }

    override fun shouldOverrideUrlLoading(url: String?): Boolean {
        return false
    }

    override fun onPageStarted(url: String?) {

    }

    override fun onPageFinished(url: String?) {
        // 로딩 완료 시 네비게이션 바 보여주기
        showNavibar()
    }

}
