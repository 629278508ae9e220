/*
 * Passes a result code and bundle on to a Listener: code 1 calls onSuccess, code 0 calls
 * onFailure, and any other code is ignored. Because super gets a null handler, the result is
 * delivered on the thread that sends it.
 */
package com.lanrilor.sdk

import android.os.Bundle
import android.os.ResultReceiver

class AuthHealthCheckResultReceiver : ResultReceiver {
    companion object {
        const val SUCCESS_CODE = 1
        const val ERROR_CODE = 0
    }

    private lateinit var listener: Listener

    /**
     * Leaves listener unset, so a 0 or 1 result sent to such an instance throws when listener is
     * read.
     */
    protected constructor() : super(null) {}

    constructor(listener: Listener) : super(null) {
        this.listener = listener
    }

    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        when (resultCode) {
            ERROR_CODE -> {
                listener.onFailure(resultData)
                return
            }
            SUCCESS_CODE -> {
                listener.onSuccess(resultData)
                return
            }
        }
    }

    interface Listener {
        fun onSuccess(resultData: Bundle?)
        fun onFailure(resultData: Bundle?)
    }
}
