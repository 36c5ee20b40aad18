package kr.co.fenlera.base.core.theme

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.Insets
import androidx.core.view.WindowCompat
import com.google.android.material.snackbar.Snackbar
import kr.co.fenlera.base.R
import me.leolin.shortcutbadger.ShortcutBadger
import org.json.JSONObject

/**
 * The status and navigation bars drawn from a theme: their colours, and with "full_screen":"Y" the page
 * runs under the bars and gets their sizes as safe areas; otherwise the main layout keeps clear of them.
 */
class CommonMkTheme(val activity: AppCompatActivity, val info: JSONObject) {
    private val statusBarColor = color("status_bar_color")
    private val navigationBarColor = color("navigation_bar_color")
    private val fullScreen = info.optString("full_screen") == "Y"
    private val prefs get() = activity.getSharedPreferences("_pref_app", Context.MODE_PRIVATE)

    private fun color(key: String): Int = try {
        Color.parseColor(info.optString(key))
    } catch (e: RuntimeException) {
        Color.WHITE
    }

    fun applyBarStyle() {
        val window = activity.window
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = statusBarColor
        window.navigationBarColor = navigationBarColor
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = ColorUtils.calculateLuminance(statusBarColor) > 0.5
            isAppearanceLightNavigationBars = ColorUtils.calculateLuminance(navigationBarColor) > 0.5
        }
    }

    fun menuSnackbar(activity: Activity, text: String) {
        Snackbar.make(activity.findViewById(android.R.id.content), text, Snackbar.LENGTH_SHORT).show()
    }

    /** The launcher icon's badge shows kAppBadge; 0 removes it. */
    fun updateAppbadge() {
        ShortcutBadger.applyCount(activity, prefs.getInt("kAppBadge", 0))
    }

    fun applyTheMainTheme(insets: Insets) {
        val main = activity.findViewById<View>(R.id.main_fragment) ?: return
        if (fullScreen) main.setPadding(0, 0, 0, 0) else main.setPadding(0, insets.top, 0, insets.bottom)
    }

    /** The web view's safe areas in CSS pixels: the bar sizes when the page runs under them, else 0. */
    fun applyTheMainWebViewTheme(insets: Insets) {
        val density = activity.resources.displayMetrics.density
        prefs.edit()
            .putFloat("kSafeAreaTop", if (fullScreen) insets.top / density else 0f)
            .putFloat("kSafeAreaBottom", if (fullScreen) insets.bottom / density else 0f)
            .commit()
    }

    companion object {
        val ABLE_THEME = arrayOf("common_mk")
    }
}
