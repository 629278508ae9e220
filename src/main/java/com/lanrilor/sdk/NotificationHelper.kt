/*
 * Wraps the system NotificationManager, fetched once at construction, to cancel notifications by
 * id and to create channels.
 */
package com.lanrilor.sdk

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

class NotificationHelper(appContext: Context) {

    private val context: Context = appContext
    private var notificationManager: NotificationManager

    init {
        notificationManager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    fun cancelNotification(id: Int) {
        notificationManager.cancel(id)
    }

    /**
     * NotificationChannel needs API 26 or higher. Creating a channel again with an existing id
     * updates its name and description.
     */
    fun createChannel(id: String, name: String, description: String, importance: Int) {
        val channel = NotificationChannel(id, name, importance)
        channel.description = description
        notificationManager.createNotificationChannel(channel)
    }
}
