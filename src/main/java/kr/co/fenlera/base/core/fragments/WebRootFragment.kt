/*
 * Drives the main web screen at startup. go installs a window-insets adapter and then either
 * starts a login sync for stored user info or calls completeInit. completeInit picks a deep-link
 * URL when one exists and initializes the WebView. On the first visiableWebView call, the fragment
 * handles any notification intent and waits for the intro's GIF or Lottie animation to finish
 * before running the completion runner. hideIntro then fades the intro out and hands removal to a
 * listener.
 */
package kr.co.fenlera.base.core.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope

import app.intro.AnimatorEndRunner
import app.intro.FragmentRemovalListener
import app.intro.GifEndRunner
import app.intro.IntroCompletionRunner
import app.intro.IntroFragment
import app.intro.LoginSyncSession
import app.intro.TransportBackendAdapter

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable

import kotlinx.coroutines.launch

import kr.co.fenlera.base.core.WMainActivity

import app.ui.BaseActivity

import app.bridge.WebViewClientListener

import kr.co.fenlera.base.R

import org.json.JSONObject

import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView

class WebRootFragment : WebFragment(), WebViewClientListener {

    /**
     * Defaults the destination to apiUrl. Nothing happens if appInfo is null or the activity is
     * not a WMainActivity.
     */
    fun completeInit() {
        val userPref = appInfo ?: return
        val mainActivity = activity as WMainActivity?
        var url: String? = userPref.apiUrl
        if (mainActivity != null) {
            // handleDeepLink runs twice, and the second result is the one used as the destination.
            if (mainActivity.handleDeepLink(mainActivity.intent) != null) {
                val urlIntent = mainActivity.handleDeepLink(mainActivity.intent)
                url = urlIntent
            }
            if (webView != null) {
                // apiUrl goes in as mallUrl, and the resolved url goes in as the destination for
                // cookie setup.
                webView?.initWebView(this, userPref.apiUrl, url, null)
            }
        }
    }

    private fun hideIntro() {
        val activity: WMainActivity? = (getActivity() as WMainActivity?)
        if (getView() != null && activity != null) {
            val intro: IntroFragment? = activity.findIntroFragment()
            if (intro != null) {
                val view: View? = intro.view
                if (view != null) {
                    // Fades from full opacity to zero over 1200 ms. The listener receives the
                    // fragment and the activity for the removal step.
                    view.animate().alphaBy(1.0f).alpha(0.0f).setDuration(1200).setListener(
                            FragmentRemovalListener(this, activity)
                    ).start()
                }
            }
        }
    }

    private fun reqLogin(userInfo: JSONObject) {
        val base = getActivity() as BaseActivity? ?: return
        val userId = userInfo.optString("userId")
        // Launching on the activity's lifecycleScope ties the login sync to the activity's
        // lifetime. A missing "userId" key becomes an empty string.
        base.lifecycleScope.launch(
            block = LoginSyncSession(
                base,
                userId,
                this,
                userInfo
            )
        )
    }

    fun go() {
        val userPref = appInfo ?: return
        // Insets reach TransportBackendAdapter, which holds this fragment. The next line asks the
        // system to dispatch insets now, not on the next layout change.
        ViewCompat.setOnApplyWindowInsetsListener(requireActivity().window.decorView, TransportBackendAdapter(this, 0))
        ViewCompat.requestApplyInsets(requireActivity().window.decorView)
        // With no stored apiUrl, go returns without loading anything.
        if (userPref.apiUrl.isNotEmpty()) {

            val solutionType = userPref.prefs.getString("kSolutionType", "")!!
            // When the solution type is "W" and user info is stored, this path skips completeInit
            // and hands the work to the login session.
            if (solutionType == "W" && userPref.getUserInfo() != null) {
                val userInfo = userPref.getUserInfo()!!
                reqLogin(userInfo)
                return
            }
            completeInit()


        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return LayoutInflater.from(context).inflate(R.layout.fragment_web_root, container, false)
    }

    override fun onPageFinished(url: String) {
    }

    override fun onPageStarted(url: String) {
    }

    /**
     * Guards visiableWebView so the intro hand-off is attempted only once per fragment instance.
     */
    private var once = false
    override fun onResume() {
        super.onResume()
        // The app badge is refreshed on every resume, and there is no theme to refresh when the
        // activity is not a WMainActivity.
        val theme = (activity as? WMainActivity)?.currentTheme
        theme?.updateAppbadge()
    }

    override fun shouldOverrideUrlLoading(url: String): Boolean {
        return false
    }

    /**
     * Waits for the intro animation only when it plays a finite number of times. A looping or
     * missing animation, or any exception, runs the change at once.
     */
    override fun visiableWebView(webView: WebView) {
        if (!once) {
            val activity: WMainActivity? = (getActivity() as WMainActivity?)
            // A finishing or destroyed activity skips the hand-off, but once is still set, so no
            // later call retries it.
            if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                activity.handleNotificationIntent(activity.intent)
                val intro: IntroFragment? = activity.findIntroFragment()
                if (intro != null) {
                    val change = IntroCompletionRunner(this, 0)
                    try {
                        val introInfo = intro.appInfo!!.introInfo
                        val parts = introInfo?.getJSONArray("part")
                        val part: JSONObject? = parts?.optJSONObject(0)
                        val type = part?.optString("fileType") ?: ""
                        if (type == "gif") {
                            // The GIF is expected at child index 1 of the splash container. A
                            // wrong index or type yields null and leads to an immediate change.
                            val gifView =
                                intro.splashContainer?.getChildAt(1) as? GifImageView
                            val drawable = gifView?.drawable
                            val gifDrawable =
                                if (drawable is GifDrawable) drawable else null
                            // loopCount 1 means the GIF plays once. Any other count, including 0
                            // for endless looping, runs the change immediately.
                            if (gifDrawable != null && gifDrawable.loopCount == 1) {
                                if (gifDrawable.isAnimationCompleted) {
                                    change.run()
                                } else {
                                    gifDrawable.addAnimationListener(
                                        GifEndRunner(
                                            change
                                        )
                                    )
                                }
                            } else {
                                change.run()
                            }
                        } else {
                            if (type == "json") {
                                // The Lottie view is expected at child index 2.
                                val lottieView =
                                    intro.splashContainer?.getChildAt(2) as? LottieAnimationView
                                val lottieDrawable =
                                    lottieView?.drawable
                                val lottieDrawable1 =
                                    if (lottieDrawable is LottieDrawable) lottieDrawable else null
                                // The change waits for the end event only while a non-repeating
                                // animation is still playing. A finished or repeating one runs the
                                // change now.
                                if (lottieDrawable1 != null && lottieDrawable1.repeatCount < 1 && lottieDrawable1.isAnimating) {
                                    lottieDrawable1.addAnimatorListener(
                                        AnimatorEndRunner(
                                            change
                                        )
                                    )
                                } else {
                                    change.run()
                                }
                            } else {
                                change.run()
                            }
                        }
                    } catch (e: Exception) {
                        change.run()
                    }
                }
            }
            once = true
        }
    }

    companion object {
        /**
         * Lets outside callers, which hold only a fragment reference, trigger the private
         * fade-out.
         */
        fun hideIntroAfterLoad(fragment: WebRootFragment) {
            fragment.hideIntro()
        }

        /**
         * Passes the system-bar insets to the current theme for the main layout and the WebView,
         * and refreshes the badge. All three calls are skipped when the activity is not a
         * WMainActivity.
         */
        fun applyWindowInsets(
            fragment: WebRootFragment,
            v: View,
            insets: WindowInsetsCompat
        ): WindowInsetsCompat {
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val activity: WMainActivity? = fragment.activity as? WMainActivity
            activity?.currentTheme?.applyTheMainTheme(systemBars)

            activity?.currentTheme?.applyTheMainWebViewTheme(systemBars)
            activity?.currentTheme?.updateAppbadge()
            // The insets are returned unchanged, so child views still receive them.
            return insets
        }
    }
}
