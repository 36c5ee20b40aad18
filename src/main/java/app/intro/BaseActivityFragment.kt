/*
 * Gives fragments hosted by a BaseActivity helpers that pass an activity or permission request to
 * the activity's shared launchers, plus a preferences accessor built from the current context.
 */
package app.intro

import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.fragment.app.Fragment
import app.storage.prefs.AppPreferences
import app.ui.BaseActivity

abstract class BaseActivityFragment : Fragment() {
    fun launchActivityResult(input: Intent, callback: ActivityResultCallback<in ActivityResult>) {
        val baseActivity = activity as BaseActivity?
        if (baseActivity != null) {
            // The callback is stored on the activity before launching; when the fragment is
            // detached, activity is null and nothing is launched.
            baseActivity.activityResultCallback = callback
            baseActivity.activityLauncher.launch(input)
        }
    }

    /**
     * Builds a new AppPreferences on each read and gives null when there is no context.
     */
    val appInfo: AppPreferences? get() =
        context?.let { AppPreferences(it) }

    fun launchPermission(input: Array<String>, callback: ActivityResultCallback<in Map<String, Boolean>>) {
        val baseActivity = activity as BaseActivity?
        if (baseActivity != null) {
            baseActivity.permissionResultCallback = callback
            baseActivity.permissionLauncher.launch(input)
        }
    }
}
