/*
 * Handles push events: refreshed tokens go to PushManager.registerToken, and each incoming message
 * is copied into a mutable data map whose title and body are filled from fallbacks before
 * PushManager.showNotification displays it.
 */
package com.soldeto.streambox

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class StreamBoxMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        PushManager.registerToken(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val data = message.data.toMutableMap()
        if (data["title"].isNullOrBlank()) {
            // The title is used only when blank or absent, and falls back to the notification
            // title, then the "titulo" key, then the fixed app name.
            data["title"] = message.notification?.title ?: data["titulo"] ?: "Minha Tela"
        }
        if (data["body"].isNullOrBlank()) {
            // The fallback chain ends in an empty string, so the map always holds a non-null body.
            data["body"] = message.notification?.body
                ?: data["message"]
                ?: data["mensagem"]
                ?: data["text"]
                ?: ""
        }

        PushManager.showNotification(applicationContext, data)
    }
}
