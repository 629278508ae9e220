/*
 * Passes a result code and bundle on to a Listener: 200 calls onSuccess, 400 calls onFailure, and
 * any other code is ignored. Because super gets a null handler, the result is delivered on the
 * thread that sends it.
 */
package com.lanrilor.sdk.shareddevice

import android.os.Bundle
import android.os.ResultReceiver

class SharedDeviceResultReceiver : ResultReceiver {
    companion object {
        const val SUCCESS_CODE = 200
        const val ERROR_CODE = 400
    }

    private lateinit var listener: Listener

    /**
     * Leaves listener unset, so a 200 or 400 result sent to such an instance throws when listener
     * is read.
     */
    protected constructor() : super(null)

    constructor(listener: Listener) : super(null) {
        this.listener = listener
    }

    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        when (resultCode) {
            ERROR_CODE -> {
                listener.onFailure(resultData)
            }
            SUCCESS_CODE -> {
                listener.onSuccess(resultData)
            }
        }
    }

    interface Listener {
        fun onSuccess(resultData: Bundle?)
        fun onFailure(resultData: Bundle?)
    }
}
