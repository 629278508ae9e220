/*
 * Runs an SDK log pipeline from one process-wide object: initialization builds the filter,
 * formatter and aggregator once, and later calls start, resume or finish log requests against it.
 * A request in state 2 switches the level filter to the request's level, reattaches the aggregator
 * with a smaller buffer and schedules a delayed unique WorkManager job named TimedLogCollector.
 * That request's id, period and level go into default shared preferences, so finishRequest can
 * rebuild and close it later. The request and level entry points return early until
 * initializeLogger has built the pipeline, so it must run first.
 */
package logging

import android.content.Context
import android.preference.PreferenceManager
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.lanrilor.log.CancelLogCollection
import com.lanrilor.sdk.AnchorPackages
import eventlog.EventLogger
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import app.torravia.DefaultTorraVia
import app.torravia.DefaultLogRetriever
import app.torravia.RollingFileAggregator
import logapi.ProfileRequest

object SDKLogManager {


    /**
     * These keys hold the active request's period, id and level in default shared preferences,
     * both to spot an unchanged repeat request and to rebuild the request in finishRequest.
     */
    private val PREF_LOG_PERIOD = "logPeriod"
    private val PREF_LOG_REQUEST_ID = "logRequestId"
    private val PREF_LOG_LEVEL = "logLevel"

    private lateinit var defaultTorraVia: DefaultTorraVia
    private lateinit var defaultLogRetriever: DefaultLogRetriever
    /**
     * Becomes true once initializeLogger builds the pipeline; it stays false in anchor packages,
     * where old logs are only cleared.
     */
    private val isPipelineInitialized: Boolean
        get() = ::defaultTorraVia.isInitialized

    /**
     * Set after either branch of initializeLogger, so any later call does nothing, even with
     * different arguments.
     */
    private var initialized = false

    /**
     * Blocks the caller until the WorkInfo list for the TimedLogCollector work is ready: it
     * returns at once if the future is already done and otherwise suspends on a listener. Failures
     * are rethrown with their cause unwrapped.
     */
    private fun queryTimedLogJobs(workManager: WorkManager): List<WorkInfo> = runBlocking {
        val workInfosFuture = workManager.getWorkInfosForUniqueWork("TimedLogCollector")
        if (workInfosFuture.isDone) {
            try {
                workInfosFuture.get()
            } catch (e: ExecutionException) {
                // Unwrap ExecutionException
                throw e.cause ?: e
            }
        } else {
            // The listener runs on whichever thread completes the future; a cancelled future
            // cancels the coroutine, and any other failure resumes it with the cause.
            suspendCancellableCoroutine<List<WorkInfo>> { cont ->
                workInfosFuture.addListener(
                    {
                        try {
                            cont.resume(workInfosFuture.get())
                        } catch (e: Throwable) {
                            val cause = e.cause ?: e
                            if (e is CancellationException) {
                                cont.cancel(cause)
                            } else {
                                cont.resumeWithException(cause)
                            }
                        }
                    },
                    Executor { it.run() } // direct executor
                )
                // Cancelling the waiting coroutine also cancels the future, without interrupting
                // it.
                cont.invokeOnCancellation {
                    workInfosFuture.cancel(false)
                }
            }
        }
    }

    /**
     * Returns false when an unfinished timed job already runs with the same period and level.
     */
    private fun canEnqueueRequest(context: Context, logRequest: StoredLogRequest): Boolean {
        val workManager = WorkManager.getInstance(context.applicationContext)
        val workInfoList = queryTimedLogJobs(workManager)

        // Only the first WorkInfo is checked, and missing keys read as 0. Example: a running job
        // with stored period 60 and level 3, and a request of 60 and 3, gives false; changing
        // either value gives true.
        return if (workInfoList.isNotEmpty() && !workInfoList[0].state.isFinished) {
            val defaultValues = PreferenceManager.getDefaultSharedPreferences(context)
            val logPeriod = defaultValues.getInt(PREF_LOG_PERIOD, 0)
            val logLevel = defaultValues.getInt(PREF_LOG_LEVEL, 0)

            // Check if parameters have changed
            logPeriod != logRequest.logPeriod || logLevel != logRequest.logLevel
        } else {
            true
        }
    }


    /**
     * Only finishRequest calls this, and only when fromBoot is set.
     */
    private fun cancelScheduledJob(context: Context) {
        EventLogger.info("SDKLogRetriever", "cancelling Job for log completion")
        val workManager = WorkManager.getInstance(context)
        workManager.cancelUniqueWork("TimedLogCollector")

    }

    /**
     * Skipped when canEnqueueRequest finds an unchanged running job. Otherwise the id, period and
     * level are stored and the job is enqueued with REPLACE, so a changed request restarts the
     * delay; a logPeriod of 3600 runs CancelLogCollection after one hour.
     */
    private fun scheduleLogCollection(context: Context, logRequest: StoredLogRequest) {
        EventLogger.info("SDKLogRetriever", "Setting Job for log completion")
        val workManager = WorkManager.getInstance(context.applicationContext)

        if (canEnqueueRequest(context, logRequest)) {
            val defaultValues = PreferenceManager.getDefaultSharedPreferences(context)
            val edit = defaultValues.edit()
            edit.putLong(PREF_LOG_REQUEST_ID, logRequest.getRequestId())
            edit.putInt(PREF_LOG_PERIOD, logRequest.logPeriod)
            edit.putInt(PREF_LOG_LEVEL, logRequest.logLevel)
            edit.apply()
            val workRequest = OneTimeWorkRequest.Builder(CancelLogCollection::class.java)
                .setInitialDelay(logRequest.logPeriod.toLong(), TimeUnit.SECONDS)
                .build()
            workManager.enqueueUniqueWork(
                "TimedLogCollector", // Unique identifier
                ExistingWorkPolicy.REPLACE, // Replace existing work if needed
                workRequest
            )
        }
    }

    /**
     * Gives the first WorkInfo of the unique work, or null when the list is empty.
     */
    private fun getPendingTimedRequest(context: Context): WorkInfo? {
        val workManager = WorkManager.getInstance(context.applicationContext)
        val workInfoList = queryTimedLogJobs(workManager)
        return if (workInfoList.isEmpty()) null else workInfoList[0]

    }

    /**
     * Restores a stored request at startup. For a scheduled request, nothing happens when no job
     * record exists; a job that has not finished is finished at once with fromBoot, which also
     * cancels it. An enabled request that is not scheduled is resubmitted on the IO dispatcher.
     */
    private fun resumePendingRequest(context: Context) {
        val logRequest = StoredLogRequest(context)
        if (logRequest.getEnabled()) {
            if (logRequest.getScheduled()) {
                val pendingTimedRequest = getPendingTimedRequest(context)
                if (pendingTimedRequest == null) {
                    return
                }
                if (!pendingTimedRequest.state.isFinished) finishRequest(context, true)
            } else {
                //set flag to resume request /capture.
                CoroutineScope(Dispatchers.IO).launch {
                    // Passing resume as true bypasses the unchanged-parameters check in
                    // startLogRequest.
                    submitLogRequestAndAwait(context, logRequest, true)
                }
            }
        }
    }

    private fun configurePipeline(context: Context, logRequest: StoredLogRequest?) {
        // Without a request, or for one not in state 2, the level comes from the logging profile
        // and the schema keeps its default buffer; a state-2 request uses its own level and an
        // 8192 buffer. Both attach the sdk_logs folder under the app files directory.
        if (logRequest == null || logRequest.getState() != 2) {
            //add a file level based on app configuration.
            getTorraVia().setFilter(
                LevelFilter(
                    LoggingProfileProvider.getInstance().getLoggingProfile(context).level
                )
            )
            getTorraVia().aggregator.attach(LogSchema(context.getFilesDir().path + File.separator + "sdk_logs"))

        } else {
            //attach a filter based on request.
            getTorraVia().setFilter(LevelFilter(logRequest.logLevel))
            getTorraVia().aggregator.attach(
                LogSchema(
                    context.getFilesDir().path + File.separator + "sdk_logs",
                    bufferSize = 8192
                )
            )
        }
        scheduleIfNeeded(context, logRequest)
    }


    /**
     * Only a state-2 request gets a delayed job.
     */
    private fun scheduleIfNeeded(context: Context, logRequest: StoredLogRequest?) {

        // if logs are requested attach a scheduler to set the file level back to default
        if (logRequest != null && logRequest.getState() == 2) scheduleLogCollection(
            context,
            logRequest
        )

    }


    /**
     * Rebuilds the request from the stored preferences, marks it state 2 and hands it to the
     * retriever to close; missing keys read as 0.
     */
    fun finishRequest(context: Context, fromBoot: Boolean = false) {
        if (!isPipelineInitialized) return
        val logRequest = StoredLogRequest(context)
        logRequest.state = 2
        val defaultValues = PreferenceManager.getDefaultSharedPreferences(context)
        logRequest.requestId = defaultValues.getLong(PREF_LOG_REQUEST_ID, 0)
        logRequest.logPeriod = defaultValues.getInt(PREF_LOG_PERIOD, 0)
        logRequest.logLevel = defaultValues.getInt(PREF_LOG_LEVEL, 0)
        // Once these keys are cleared, a later request with the same period and level is no longer
        // skipped as unchanged.
        defaultValues.edit().remove(PREF_LOG_PERIOD).remove(PREF_LOG_LEVEL)
            .remove(PREF_LOG_REQUEST_ID).apply()
        getLogRetriever().closeRequest(logRequest)
        if (fromBoot) cancelScheduledJob(context)
    }

    /**
     * The coroutine resumes only when the continuation given to getProfileRequest is resumed, so
     * the returned list comes through the profile request and not from startLogRequest. It returns
     * null without suspending if the pipeline was never built.
     */
    suspend fun submitLogRequestAndAwait(
        context: Context,
        logRequest: StoredLogRequest?,
        resume: Boolean
    ): List<String>? {
        if (!isPipelineInitialized) return null
        return suspendCoroutine { cont ->
            val profileRequest = LoggingProfileProvider.getInstance().getProfileRequest(context, cont)
            startLogRequest(context, logRequest, profileRequest, resume)
        }
    }

    fun startLogRequest(
        context: Context,
        logRequest: StoredLogRequest?,
        profileRequest: ProfileRequest?,
        resume: Boolean
    ) {
        if (!isPipelineInitialized) return
        // Unless resume is set, a state-2 request that matches the stored values is skipped: with
        // stored period 60 and level 3, a request of 60 and 3 returns here.
        if (logRequest != null && logRequest.state == 2) {
            if (!resume) {
                val defaultValues = PreferenceManager.getDefaultSharedPreferences(context)
                val logPeriod = defaultValues.getInt(PREF_LOG_PERIOD, 0)
                val logLevel = defaultValues.getInt(PREF_LOG_LEVEL, 0)

                if (logPeriod == logRequest.logPeriod && logLevel == logRequest.logLevel) {
                    return
                }
            }
        }
        // On a request's first start, both its start time and its request id are set from the
        // current time in milliseconds.
        if (logRequest != null && logRequest.getStartTime() == 0.toLong()) {
            logRequest.setStartTime(System.currentTimeMillis())
            logRequest.setRequestId(System.currentTimeMillis())
        }
        // The pipeline is reconfigured before markRequested and processRequest, so the retriever
        // handles the request with the new filter and aggregator in place. A null request falls
        // back to AppSettings, and a null profile request to one built without a continuation.
        configurePipeline(context, logRequest)
        logRequest?.markRequested()
        getLogRetriever().processRequest(
            logRequest ?: AppSettings(),
            profileRequest ?: LoggingProfileProvider.getInstance().getProfileRequest(context, null)
        )
    }

    /**
     * Throws UninitializedPropertyAccessException if called before initializeLogger has built the
     * pipeline.
     */
    fun getTorraVia(): DefaultTorraVia {
        return defaultTorraVia

    }

    /**
     * Like getTorraVia, this throws if the pipeline was never built.
     */
    fun getLogRetriever(): DefaultLogRetriever {
        return defaultLogRetriever
    }

    /**
     * Uses a level 4 filter, a string formatter and a rolling file aggregator over sdk_logs with
     * default schema values.
     */
    @Synchronized
    fun initializeDefaultLogger(context: Context) {
        EventLogger.info("SDKLogRetriever", "initializeLogger() called")
        val defaultSchema = LogSchema(context.filesDir.path + File.separator + "sdk_logs")
        val filter = LevelFilter(4)
        val formatter: Formatter<String> = DefaultFormatter()
        val aggregator = RollingFileAggregator(defaultSchema)
        initializeLogger(context, filter, formatter, aggregator)
    }

    @Synchronized
    fun initializeLogger(
        context: Context,
        filter: LevelFilter,
        template: Formatter<String>,
        aggregator: TextRepository
    ) {
        EventLogger.info("SDKLogRetriever", "initializeLogger() called: $initialized")
        if (initialized) return
        // Outside the anchor packages, the pipeline is started, installed as the
        // uncaught-exception handler and as EventLogger's logger, and then any stored request is
        // resumed.
        if (!AnchorPackages.packages.contains(context.packageName)) {
            defaultTorraVia = DefaultTorraVia(filter, template, aggregator)
            getTorraVia().start()
            getTorraVia().installUncaughtHandler()
            EventLogger.setLogger(getTorraVia().getLogger())
            defaultLogRetriever = DefaultLogRetriever(getTorraVia())
            resumePendingRequest(context)
        } else { //check if any logs are present. if yes  clear it.
            // Inside anchor packages, no pipeline is built; in the background, every file the
            // aggregator holds up to the current time is removed and the aggregator is closed.
            CoroutineScope(Dispatchers.IO).launch {
                val request: AggregatorRequest =
                    AggregatorRequest.Range(0, System.currentTimeMillis())
                val files = aggregator.query(request)
                val size = files?.size ?: 0
                EventLogger.info("SDKLogRetriever", "Aggregator has $size files")
                if (size == 0) return@launch
                EventLogger.info("SDKLogRetriever", "Started clearing sdk logs")
                val request1: AggregatorRequest =
                    AggregatorRequest.Range(0, System.currentTimeMillis())
                aggregator.remove(request1)
                aggregator.close()
            }
        }
        initialized = true
    }

    /**
     * Changes the level only when the current filter is a LevelFilter; any other filter is left as
     * it is.
     */
    fun setLogLevel(logLevel: Int) {
        if (!isPipelineInitialized) return
        val filter = getTorraVia().getFilter()
        if (filter is LevelFilter) filter.setLevel(logLevel)

    }
}
