package log

import android.util.Log

object Logging {
    fun debug(tag: String, format: String, arg: Any?) {
        val fullTag = "TRuntime.$tag"
        if (Log.isLoggable(fullTag, Log.DEBUG)) Log.d(fullTag, String.format(format, arg))
    }

    fun error(tag: String, message: String, e: Throwable) {
        Log.e("TRuntime.$tag", message, e)
    }
}
