package kr.co.fenlera.base

import app.intro.IntroFragment
import kr.co.fenlera.base.core.WMainActivity
import kr.co.fenlera.base.core.WWebView
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun mainActivityShowsIntroOverWebRoot() {
        val activity = Robolectric.buildActivity(WMainActivity::class.java).setup().get()
        val intro = activity.findIntroFragment()
        assertNotNull(intro)
        assertTrue(intro!!.isVisible)
        val webRoot = activity.findWebRootFragment()
        assertNotNull(webRoot)
        assertTrue(webRoot!!.webView is WWebView)
    }
}
