package kr.co.fenlera.common.http

import android.content.Context
import app.api.ApiRequest
import app.storage.prefs.AppPreferences
import config.AppConfig

/** A request to the push-service API: its mode and fields beside the app's common fields. */
class ApiFormApp(context: Context) : ApiRequest(config().getConfigValue("api.url")) {
    init {
        val prefs = AppPreferences(context)
        setParams(
            mapOf(
                "apikey" to config().getConfigValue("api.key"),
                "device_id" to prefs.getDeviceUuid(),
                "os" to "android",
                "country" to prefs.getCountryCode()
            )
        )
    }

    fun params(params: Map<String, String?>): ApiRequest {
        setParams(params)
        return this
    }

    companion object {
        /** The app's settings, among them the push service's API address (api.url). */
        fun config(): AppConfig {
            if (AppConfig.instance == null) {
                AppConfig.instance = AppConfig(4, false)
            }
            return AppConfig.instance
        }
    }
}
