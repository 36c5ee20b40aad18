package app.bridge

import android.util.Log
import android.webkit.ValueCallback

/** The result of the safe-area script. */
class ScriptResultCallback : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        Log.d("FragmentWebViewClient", "safe area script: $value")
    }
}
