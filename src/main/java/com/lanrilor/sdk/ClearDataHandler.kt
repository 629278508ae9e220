/*
 * Decides from a WorkManager Data payload whether an app data clear was requested, and keeps the
 * answer in clearRequested across calls. A message with no message_type returns the earlier
 * answer. A non-local message is checked with SDKManager.queryStatus on its token, and a local one
 * is accepted. An accepted message with need_clear_appdata blanks two stored preference strings
 * and sets clearRequested to true; nothing here sets it back to false.
 */
package com.lanrilor.sdk

import android.content.Context
import android.preference.PreferenceManager
import androidx.work.Data
import anchor.AnchorAppInfo
import eventlog.EventLogger

class ClearDataHandler {
    private val tag = "ClearCommand"

    /**
     * Becomes ANCHOR_APP after any non-local message whose status query does not throw, even when
     * the query returns false.
     */
    var clearStatus: Int = AnchorAppInfo.UNKNOWN.code()
        private set

    private var clearRequested: Boolean = false

    fun handleClearMessage(appContext: Context, inputData: Data) : Boolean{
        EventLogger.debug(tag, "handleClearMessage")
        val messageType = inputData.getString("message_type")
        val messageToken = inputData.getString("message_token")
        var isValidMessage = false

        // Returns early without changing any state, so the caller gets the earlier result again.
        if (messageType == null)
        {
            return clearRequested
        }

        val localBroadCastValue = inputData.getBoolean("is_local_broadcast", false)
        if(!localBroadCastValue)
        {
            try {
                isValidMessage = SDKManager.initialize(appContext).queryStatus(messageToken)
            } catch (e: SDKException) {
                EventLogger.error("LanriLorSDK", "Invalid Clear Message $messageType")
                // Leaves clearStatus and clearRequested as they were.
                return clearRequested
            }
            clearStatus = AnchorAppInfo.ANCHOR_APP.code()
            EventLogger.info("SDKClearApp", "app clear triggered by anchor app. Valid: $isValidMessage")
        } else {
            isValidMessage = true
            EventLogger.info("SDKClearApp", "app clear triggered locally")
        }
        if (isValidMessage) {
            EventLogger.debug("LanriLorSDK","clearData now")
            val needClearAppdata = inputData.getBoolean("need_clear_appdata", false)
            if (needClearAppdata) {
                // -1 marks a missing code. For example, a local message with need_clear_appdata
                // set and no code sets clearStatus to UNKNOWN but still clears.
                val requestCode = inputData.getInt("clear_app_request_code", -1)
                if(requestCode == -1)
                {
                    clearStatus = AnchorAppInfo.UNKNOWN.code()
                }
                EventLogger.info("SDKClearApp", "clear application data received calling onClearMethod in service for reason $requestCode")
                val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(appContext)
                // Two separate edits, each applied asynchronously.
                sharedPrefs.edit().putString("awSdkEnrolledAnchorAppPkgName", "").apply()
                sharedPrefs.edit().putString("awSdkEnrolledAnchorAppPkgNameVersion", "").apply()
                EventLogger.debug(tag, "onClearAppDataCommandReceived")
                clearRequested = true
            }
        } else {
            EventLogger.debug(tag, "Intent: $messageType dropped. Insufficient data to process")
        }
        return clearRequested
    }

}
