/*
 * Routes log requests to their listeners by turning each request into a queued task and draining
 * the queue on one background coroutine at a time. processRequest records type 2 requests in
 * activeRequests and closeRequest removes them; both then call updateAggregatorConfig, which keeps
 * the aggregator's batch callback subscribed while any such request is open. Each finished batch
 * then queues one file task per open request. Every task offers file paths from the aggregator to
 * a listener and removes a file from the aggregator once the listener accepts it. The public entry
 * points and the queue handoff lock on the retriever instance, so activeRequests and job are only
 * changed under that lock.
 */
package app.torravia

import eventlog.EventLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import logapi.LogPipeline
import logapi.ProfileRequest
import logging.AggregatorRequest
import logging.LogRequest
import java.util.concurrent.ConcurrentLinkedQueue

class DefaultLogRetriever(private val logManager: LogPipeline){

    companion object {
        /**
         * Shared by every instance, so drains from different retrievers run side by side on the IO
         * dispatcher; nothing here cancels this scope.
         */
        private val scope = CoroutineScope(Dispatchers.IO)
    }

    /**
     * The drain coroutine currently running. When it is null or no longer active, the next enqueue
     * launches a new one.
     */
    private var job: Job? = null
    /**
     * A concurrent queue, so the batch callback can add tasks from the aggregator's thread without
     * holding the instance lock.
     */
    private val pendingTasks: ConcurrentLinkedQueue<Task> = ConcurrentLinkedQueue()
    /**
     * Maps each open type 2 request to its listener. It is a plain HashMap, so every read and
     * write happens under the instance lock. While it is non-empty, the batch callback stays
     * subscribed.
     */
    private val activeRequests = HashMap<LogRequest, ProfileRequest>()
    /**
     * Called by the aggregator with the path of a finished batch. It copies the map under the
     * lock, so closeRequest can remove entries while this loop runs. With two open requests, one
     * path produces two FileTasks.
     */
    private var batchCallback: (String) -> Unit = { filePath ->
        EventLogger.verbose("DefaultLogRetriever", "Batch of Logs completed.")
        synchronized(this@DefaultLogRetriever) { activeRequests.toList() }.forEach {
            enqueueFileRequestTask(filePath, it.first, it.second)
        }
    }

    /**
     * For an open type 2 request, queues a deferred task that gives the listener the first entry
     * of the All query and then completes it. An unknown request, or a type 1 request, only
     * refreshes the subscription.
     */
    @Synchronized
    fun closeRequest(logRequest: LogRequest) {
        EventLogger.verbose("DefaultLogRetriever", "close request called")
        val listener = activeRequests.remove(logRequest)
        if (logRequest.type == 2 && listener != null) {
            // The path is looked up when the task runs on the worker, after any tasks queued
            // before it, not at close time.
            enqueueDeferredRequest({
                logManager.getAggregator().query(AggregatorRequest.All)?.firstOrNull()
            }, logRequest, listener)
        }
        // Runs after the removal, so closing the last open request hands the aggregator null
        // instead of the callback.
        updateAggregatorConfig()
    }

    /**
     * Does nothing but log while the pipeline is not started. Type 2 is stored before it is
     * queued, so the refresh below subscribes for it. Type 1 is one-shot, and any other type
     * queues nothing. Exceptions are logged, not thrown.
     */
    @Synchronized
    fun processRequest(logRequest: LogRequest, logRequestListener: ProfileRequest) {
        EventLogger.verbose("DefaultLogRetriever", "processRequest called")
        try {
            if (!logManager.initialized()) {
                EventLogger.info("DefaultLogRetriever", "Manager is not initialized")
                return
            }
            when(logRequest.type) {
                2 -> {
                    activeRequests.put(logRequest, logRequestListener)
                    enqueueConsoleRequest(logRequest, logRequestListener)
                }
                1 -> enqueueConsoleRequest(logRequest, logRequestListener)
            }
            updateAggregatorConfig()
        } catch (e: Exception) {
            EventLogger.logError("DefaultLogRetriever", "Error processing Log Request", e)
        }

    }

    @Synchronized
    private fun executeTasks() {
        // Launches a drain only when none is running. A job that has finished counts as not
        // running.
        if (job == null || job?.isActive?.not() == true) {
            job = scope.launch {
                while (true) {
                    // The poll and the clearing of job share the lock that executeTasks uses to
                    // check job. A task added after an empty poll therefore finds job null and
                    // starts a new drain. A task added before the poll is picked up by this loop,
                    // so no task is lost.
                    val task = synchronized(this@DefaultLogRetriever) {
                        pendingTasks.poll() ?: run { job = null; null }
                    } ?: break
                    // Each task gets its own catch, so one listener that throws does not stop the
                    // tasks queued behind it.
                    try {
                        if (task is Task.ConsoleTask) handleConsole(task)
                        else if (task is Task.FileTask) handleFile(task)
                        else if (task is Task.DeferredTask) handleDeferred(task)
                        else if (task is Task.ErrorTask) handleError(task)
                    } catch (e: Exception) {
                        EventLogger.logError("DefaultLogRetriever", "Error processing Task", e)
                    }
                }
            }
        }
    }

    private fun handleError(task: Task.ErrorTask) {
        task.listener!!.onError(task.throwable!!)
    }

    /**
     * If the supplier returns null, nothing is offered, but a type 2 listener is still completed.
     */
    private fun handleDeferred(task: Task.DeferredTask) {
        val path = task?.pathSupplier?.invoke()
        if (path != null && task?.listener?.accept(path, task?.request!!)!!) {
            logManager.getAggregator().remove(AggregatorRequest.Files(path))
        }

        if (task?.request?.type == 2) {
            task?.listener?.complete()
        }
    }

    /**
     * A path the listener rejects stays in the aggregator, so a later range query can offer it
     * again.
     */
    private fun handleFile(task: Task.FileTask) {
        if (task.listener.accept(task.filePath, task.request)) {
            logManager.getAggregator().remove(AggregatorRequest.Files(task.filePath))
        }
    }

    /**
     * Offers the paths in query order. Type 1 completes here. Type 2 stays open and is fed by
     * batch callbacks until closeRequest runs.
     */
    private fun handleConsole(task: Task.ConsoleTask) {
        val req = collectLogFiles(task.request)
        req?.forEach {
            if (task.listener.accept(it, task.request)) {
                logManager.getAggregator().remove(AggregatorRequest.Files(it))
            }
        }
        if (task.request?.type == 1) {
            task.listener?.complete()
        }
    }

    /**
     * Queries the range from 0 to now. For type 1 it also appends the first entry of the All
     * query. If the range query returns null, the result is null and that extra entry is dropped.
     * Nothing here removes duplicate paths.
     */
    private fun collectLogFiles(request: LogRequest): MutableList<String>? {
        var files = logManager.getAggregator().query(AggregatorRequest.Range(0L, System.currentTimeMillis()))?.toMutableList()
        if (request.type == 1) {
            val file = logManager.getAggregator().query(AggregatorRequest.All)
            if (file?.firstOrNull() != null && files != null) {
                files.add(file.first())
            }
        }
        return files
    }

    /**
     * The task is added before executeTasks runs, so a drain that is already running or about to
     * start sees it.
     */
    private fun enqueueConsoleRequest(logRequest: LogRequest, listener: ProfileRequest) {
        EventLogger.verbose("DefaultLogRetriever", "Processing console request")
        pendingTasks.add(Task.ConsoleTask(logRequest, listener))
        executeTasks()
    }

    private fun enqueueFileRequestTask(filePath: String, logRequest: LogRequest, listener: ProfileRequest) {
        EventLogger.verbose("DefaultLogRetriever", "Processing file request")
        pendingTasks.add(Task.FileTask(filePath, logRequest, listener))
        executeTasks()
    }

    private fun enqueueDeferredRequest(pathSupplier: () -> String?, logRequest: LogRequest, listener: ProfileRequest) {
        EventLogger.verbose("DefaultLogRetriever", "Processing file request")
        pendingTasks.add(Task.DeferredTask(pathSupplier, logRequest, listener))
        executeTasks()
    }

    /**
     * Callers hold the instance lock here. The aggregator gets the batch callback while any type 2
     * request is open, and null otherwise.
     */
    private fun updateAggregatorConfig() {
        EventLogger.debug("DefaultLogRetriever", "updateAggregatorConfig called")
        val callback = if (activeRequests.isNotEmpty()) batchCallback else null
        logManager.getAggregator().subscribe(callback)
    }

    private sealed class Task {
        class ConsoleTask (val request: LogRequest, val listener: ProfileRequest) : Task()
        class FileTask (val filePath: String, val request: LogRequest, val listener: ProfileRequest) : Task()
        class DeferredTask (val pathSupplier: () -> String?, val request: LogRequest, val listener: ProfileRequest) : Task()
        class ErrorTask protected constructor() : Task() {
            var throwable: Throwable? = null
                private set
            var listener: ProfileRequest? = null
                private set
        }

    }
}
