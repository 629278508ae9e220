/*
 * Wraps the system NotificationManager, looked up once from the given context, to create and
 * delete notification channels on Android O and later. Each method forwards straight to that one
 * manager.
 */
package com.lanrilor.sdk

import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.annotation.VisibleForTesting

@RequiresApi(Build.VERSION_CODES.O)
/**
 *  Manages app's notification channel.
 */
class AWNotificationChannelPostOManager (private val appContext: Context) {
    /**
     * Public and reassignable; every method below uses whatever instance this holds when it is
     * called.
     */
    var manager: NotificationManager = appContext.getSystemService(Context.NOTIFICATION_SERVICE)
            as NotificationManager

    fun createNotificationChannel(id: String, name: String, description: String, importance: Int) {
        val channelNew = NotificationChannel(id, name, importance)
        channelNew.description = description
        // If a channel with this id already exists, Android keeps its importance and only updates
        // name and description.
        manager.createNotificationChannel(channelNew)
    }

    @SuppressWarnings("unused")
    private fun createNotificationGroup(id: String, name: String) {
        val group = NotificationChannelGroup(id, name)
        manager.createNotificationChannelGroup(group)
    }

    fun delete(channelID: String) {
        manager.deleteNotificationChannel(channelID)
    }

    @VisibleForTesting
    fun deleteAll() {
        // Removes only these two fixed ids; channels created under any other id stay.
        manager.deleteNotificationChannel("sdk_framework_sso")
        manager.deleteNotificationChannel("sdk_framework_admin")
    }
}
