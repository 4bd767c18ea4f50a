package com.zalvazo.notifications

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives new push tokens and incoming messages from Firebase and
 * hands them to [PushNotifications].
 */
class ZalvazoMessagingService : FirebaseMessagingService() {
    /**
     * Firebase calls this when a token is issued or rotated; each new one is passed on.
     */
    override fun onNewToken(token: String) {
        PushNotifications.refresh(this, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        PushNotifications.show(this, message)
    }
}
