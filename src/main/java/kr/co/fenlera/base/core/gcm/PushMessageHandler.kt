/*
 * Turns a push's data bundle into a system notification. A high-importance channel named after the
 * app is created, with the account id as its id, or the package name when that is empty. A pending
 * intent carries the push type and the whole bundle to WMainActivity, and its flags reuse an
 * existing instance and clear the activities above it.
 */
package kr.co.fenlera.base.core.gcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationCompat
import app.storage.prefs.AppPreferences
import kr.co.fenlera.base.core.WMainActivity
import kr.co.fenlera.base.R

/** Shows a push as a notification; a tap opens WMainActivity with the push's type and data. */
object PushMessageHandler {
    fun handle(context: Context, data: Bundle) {
        val prefs = AppPreferences(context)
        val channelId = prefs.accountId.ifEmpty { context.packageName }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel(channelId, prefs.appName + " 알림", NotificationManager.IMPORTANCE_HIGH))

        val intent = Intent(context, WMainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("type", data.getString("type"))
            .putExtra("notification", data)
        // push_seq is both the request code and the notification id. A repeated sequence replaces
        // its notification and, through FLAG_UPDATE_CURRENT, its extras. A missing or non-numeric
        // value falls back to the clock.
        val id = data.getString("push_seq")?.toIntOrNull() ?: System.currentTimeMillis().toInt()
        val pendingIntent = PendingIntent.getActivity(
            context, id, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(data.getString("title") ?: prefs.appName)
            .setContentText(data.getString("message"))
            .setStyle(NotificationCompat.BigTextStyle().bigText(data.getString("message")))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        manager.notify(id, notification)
    }
}
