/*
 * A background worker that ends the current log collection through SDKLogManager.finishRequest and
 * then reports success. If that call throws, the exception leaves doWork.
 */
package com.lanrilor.log

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import eventlog.EventLogger
import logging.SDKLogManager

class CancelLogCollection(private val appContext: Context, private val workerParams: WorkerParameters) : CoroutineWorker(appContext, workerParams) {


    override suspend fun doWork(): Result {
        EventLogger.debug("RollingLogManager", "Cancelling Log Collection")
        SDKLogManager.finishRequest(appContext)
        return Result.success()
    }

}
