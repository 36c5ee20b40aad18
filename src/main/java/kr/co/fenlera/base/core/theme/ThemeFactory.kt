package kr.co.fenlera.base.core.theme

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

object ThemeFactory {
    /**
     * The bar design of the stored theme (kThemeInfoV2, get_theme's answer), applied to the activity's bars at
     * once; defaults when none is stored.
     */
    fun createTheme(activity: AppCompatActivity): CommonMkTheme {
        val stored = activity.getSharedPreferences("_pref_app", Context.MODE_PRIVATE).getString("kThemeInfoV2", "")!!
        val info = try {
            JSONObject(stored)
        } catch (e: Exception) {
            JSONObject()
        }
        return CommonMkTheme(activity, info).apply { applyBarStyle() }
    }
}
