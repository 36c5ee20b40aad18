/*
 * Receives Firebase Cloud Messaging events and keeps their state in the private "_pref_app"
 * preferences. New tokens are stored under "kGCM_KEY", and a token change resets "kPushKeyOK2".
 * Each message with data raises the "kAppBadge" count unless its type is "direct". The data is
 * then processed by PushMessageHandler on a new thread, and an in-app broadcast is sent. On
 * creation, the service also fetches the current token.
 */
package kr.co.fenlera.base.core.gcm

import android.content.Intent
import android.os.Bundle
import app.intro.TransportBackendAdapter
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import push.ServiceTokenReceiver

/**
 * FCM 적용
 */
class WFirebaseMessageService : FirebaseMessagingService() {

    /**
     * 토큰을 저장하고, 토큰이 바뀌었으면 푸시 키 등록 상태를 초기화한다.
     */
    fun storeGcmKey(value: String) {
        val pref = getSharedPreferences("_pref_app", MODE_PRIVATE)
        // On first run the stored value is empty, so any real token counts as a change. The flag
        // is cleared before the new token is written, and commit writes synchronously.
        val token = pref.getString("kGCM_KEY", "")!!
        val changeToken = value != token
        if (changeToken) {
            //토큰 변경 필요
            getSharedPreferences("_pref_app", MODE_PRIVATE).edit()
                .putBoolean("kPushKeyOK2", false).commit()
        }
        getSharedPreferences("_pref_app", MODE_PRIVATE)
            .edit().putString("kGCM_KEY", value).commit()
    }

    /* **********************
    *************************
    CLASS LIFECYCLE
    *************************
    ************************ */
    override fun onCreate() {
        super.onCreate()
        // The token is requested every time the service is created, and the success result goes to
        // ServiceTokenReceiver.
        val task = FirebaseMessaging.getInstance().token
        task.addOnSuccessListener(TransportBackendAdapter(ServiceTokenReceiver(this, 0), 1))
    }

    override fun onMessageReceived(message: RemoteMessage) {
        //액션을 처리한다
        if (message.data.isNotEmpty()) {
            //direct 타입이 아니면 배지 카운트를 증가시킨다.
            if (message.data["type"] != "direct") {
                // A read-increment-write on the stored count; for example, 3 becomes 4.
                val badge = getSharedPreferences("_pref_app", MODE_PRIVATE)
                    .getInt("kAppBadge", 0) + 1
                getSharedPreferences("_pref_app", MODE_PRIVATE)
                    .edit().putInt("kAppBadge", badge).commit()
            }

            //background thread로 처리한다.
            val data = Bundle()
            message.data.forEach { (k, v) -> data.putString(k, v) }
            // The message map is copied into a Bundle before PushMessageHandler runs on its own
            // thread. The broadcast below is sent without waiting for that thread to finish.
            Thread { PushMessageHandler.handle(this, data) }.start()

            //WebView 에서 푸쉬 이벤트를 받기 위한 브로드케스트 메시지
            this@WFirebaseMessageService.sendBroadcast(Intent("kr.co.fenlera.magic.PUSH"))
        }
    }

    override fun onNewToken(token: String) { storeGcmKey(token) }
}
