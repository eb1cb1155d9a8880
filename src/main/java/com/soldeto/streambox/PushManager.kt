/*
 * Keeps this device's push token registered with the server and turns incoming push data into
 * system notifications. registerToken always saves the latest token under "token" in the
 * "streambox_push" preferences. It sends the token only when a session exists, on a background
 * thread whose failures are ignored. syncToken resends the saved token and also asks
 * FirebaseMessaging for the current one. showNotification builds a notification whose tap opens
 * DetailsActivity for a media id, or MainActivity otherwise.
 */
package com.soldeto.streambox

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject

object PushManager {
    /**
     * Channel id shared by every notification. showNotification creates the channel on each call,
     * so it exists before the first notify.
     */
    private const val CHANNEL = "streambox_push"

    fun syncToken(c: Context) {
        val app = c.applicationContext
        // A token handed in before sign-in was only stored: it reaches the server now.
        app.getSharedPreferences("streambox_push", Context.MODE_PRIVATE).getString("token", null)?.let { registerToken(app, it) }
        // Without a FirebaseApp (or Play services) there is simply no token.
        try { FirebaseMessaging.getInstance().token.addOnSuccessListener { registerToken(app, it) } } catch (_: Throwable) {}
    }

    fun registerToken(c: Context, token: String) {
        val app = c.applicationContext
        // The token is saved before the sign-in check, so one that arrives while signed out is
        // kept for a later syncToken.
        app.getSharedPreferences("streambox_push", Context.MODE_PRIVATE).edit().putString("token", token).apply()
        if (!Session.isLoggedIn(app)) return
        // The request runs off the main thread. runCatching drops any failure, and the saved token
        // is sent again on the next syncToken.
        Thread {
            runCatching { Api.post(app, "/api/mobile/push_token.php", JSONObject().put("token", token).put("device_id", Device.id(app)).put("device_type", Device.deviceType())) }
        }.start()
    }

    fun showNotification(c: Context, data: Map<String, String>) {
        // Community messages, flagged by either "kind" or "type", are dropped when the user has
        // turned community notifications off.
        if ("community" in listOf(data["kind"], data["type"]) && !CommunityPreferences.notificationsEnabled(c)) return
        val manager = NotificationManagerCompat.from(c)
        manager.createNotificationChannel(NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_DEFAULT).setName("Avisos do Minha Tela").build())
        // A missing, non-numeric or non-positive media_id becomes 0, and the tap then opens
        // MainActivity.
        val mediaId = data["media_id"]?.toLongOrNull() ?: 0L
        val open = (if (mediaId > 0) Intent(c, DetailsActivity::class.java).putExtra("media_id", mediaId) else Intent(c, MainActivity::class.java))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The current time truncated to Int serves as both the notification id and the
        // PendingIntent request code. Each notification therefore gets its own entry instead of
        // replacing the previous one.
        val id = System.currentTimeMillis().toInt()
        val body = data["body"].orEmpty()
        try {
            manager.notify(id, NotificationCompat.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_notifications)
                .setContentTitle(data["title"])
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(c, id, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
                .build())
        } catch (_: SecurityException) {} // POST_NOTIFICATIONS not granted
    }
}
