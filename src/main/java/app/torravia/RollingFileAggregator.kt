/*
 * Queues text entries and writes them on background coroutines into one "_active.txt" file per
 * folder, rolling that file over to a finished "<start>_<end>.txt" name when it nears the schema's
 * batch size. addEntry enqueues and schedules a drain job; drainPending, under the lock, checks
 * needsRollover, calls rollOver when needed, then writes each entry through a BufferedWriter over
 * NotifyingFileWriter. That writer reports file sizes back into currentFileSize through
 * sizeListener. The initialized flag gates enqueuing and draining: flush starts launchInit to set
 * it, while attach and close clear it. Finished file paths reach the subscribed listener or are
 * returned by query.
 */
package app.torravia

import android.text.TextUtils
import android.util.Log
import eventlog.EventLogger
import logging.AggregatorRequest
import logging.LogSchema
import logging.TextRepository
import java.io.BufferedWriter
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

internal class RollingFileAggregator(
    private var schema: LogSchema,
) : TextRepository {
    /**
     * Set true only when launchInit opens a writer; while false, addEntry drops entries and the
     * drain loop stops.
     */
    private var initialized = false
    private var logDir: File? = null
    private var activeFile: File? = null
    private var currentFileSize: Long = 0
    private var writer: NotifyingFileWriter? = null
    private var bufferedWriter: BufferedWriter? = null
    private var initJob: Job? = null
    private var closeJob: Job? = null
    private var errorHandler: ((Throwable) -> Unit)? = null
    private val lock = ReentrantLock()
    /**
     * A concurrent queue, so addEntry can enqueue from any thread without taking the lock; only
     * drainPending removes entries, and only while holding it.
     */
    private val pendingEntries = ConcurrentLinkedQueue<String>()
    var listener: ((String) -> Unit)? = null
        private set
    /**
     * Fires whenever the BufferedWriter pushes characters down to NotifyingFileWriter, which
     * happens on buffer overflow or close, not on every entry.
     */
    private val sizeListener: (String, Long) -> Unit = { _, size ->
        currentFileSize = size

        // an empty size together with a missing file means the active file was removed
        if (currentFileSize == 0L && activeFile?.exists() != true) {
            Log.w(TAG, "Rolling file has been removed. Reinitializing aggregator")
            initialized = false
            flush()
        }
    }

    /**
     * Fixes logDir at construction; ensureFolder keeps it until launchClose clears it.
     */
    init {
        ensureFolder(schema.folderPath)
    }

    /**
     * Expects finished names of the form "<from>_<to>.txt". For Range(0, 5000), "1000_4000.txt" is
     * kept and "4000_6000.txt" is dropped; for Range(3000, 0) only starts of 3000 or later are
     * kept; otherwise the start must fall in [from, to). Active and unparseable names are always
     * excluded, and results are full paths.
     */
    private fun filesInRange(file: AggregatorRequest.Range): List<String>? {
        EventLogger.debug(
            TAG,
            "getting time based files from folder ${logDir} ${logDir?.list()?.size}"
        )
        val files = logDir?.list() ?: emptyArray()
        return try {
            // An empty folder gives null, whereas a non-empty folder with no match gives an empty
            // list.
            if (files.isEmpty()) return null
            val fileNames = files.filter {
                val (from, to) = parseFileRange(it)
                when {
                    it.contains("_active.txt") -> false
                    from == -1L || to == -1L -> false
                    file.from == 0L -> to <= file.to
                    file.to == 0L -> from >= file.from
                    else -> from >= file.from && from < file.to
                }
            }.map { logDir!!.path + File.separator + it }
            fileNames
        } catch (e: Exception) {
            errorHandler?.invoke(e)
            null
        }
    }

    private fun openActiveWriter(): BufferedWriter? {
        if (!ensureFolder(schema.folderPath)) {
            EventLogger.warning(TAG, "Folder doesn't exist and could not be created")
            return null
        }
        // Reuses an active file left in the folder, so writing resumes in it; schema.appendActive
        // then decides whether its old content is kept or truncated.
        val fileName =
            logDir?.list()?.find { it.endsWith("_active.txt") }?.takeUnless { it.isBlank() } ?: run {
                System.currentTimeMillis().toString() + "_active.txt"
            }
        return openFile(fileName)
    }

    /**
     * Once logDir is set, later calls ignore folderPath and only recheck or recreate the same
     * directory.
     */
    private fun ensureFolder(folderPath: String): Boolean {
        val dir = logDir ?: File(folderPath)
        logDir = dir
        return dir.exists() || dir.mkdirs()
    }

    /**
     * A file started at 1000 and rolled at 2500 goes from "1000_active.txt" to "1000_2500.txt",
     * which parseFileRange reads back as (1000, 2500).
     */
    private fun renameActiveFile(): String? {
        activeFile?.let { activeFile ->
            if (!activeFile.exists()) {
                return null
            }
            val absolutePath = activeFile.absolutePath
            val newPath = absolutePath.replace("_active.txt", "_${System.currentTimeMillis()}.txt")
            val file = File(newPath)
            activeFile.renameTo(file)
            // A rolled file with no content is deleted and null is returned, so neither the
            // listener nor query sees it.
            return if (file.length() == 0L) {
                file.delete()
                null // if this is an empty file, we dont really want it, so we remove it
            } else {
                file.path
            }
        }
        return null
    }

    private fun openFile(fileName: String): BufferedWriter? {
        if (!ensureFolder(schema.folderPath)) {
            return null
        }
        val file = File(logDir, fileName)
        if (!file.exists()) {
            if (!file.createNewFile()) {
                return null
            }
        }
        // activeFile is set before the writer exists, because sizeListener checks that it still
        // exists.
        activeFile = file
        writer = NotifyingFileWriter(file, schema.appendActive)
        writer?.callback = sizeListener
        bufferedWriter = BufferedWriter(writer, schema.bufferSize)
        currentFileSize = file.length()
        return bufferedWriter
    }

    /**
     * Starts a drain only when none is running; a running drain keeps looping until the queue is
     * empty, so it also picks up entries added meanwhile.
     */
    private fun scheduleRoll() {
        if (initialized && (initJob == null || initJob?.isActive == false)) {
            initJob = launchRoll()
        }
    }

    /**
     * Callers such as drainPending already hold the lock; ReentrantLock lets the same thread take
     * it again. Closing first pushes buffered text to disk before the rename.
     */
    private fun rollOver(): String? {
        return try {
            lock.lock()
            closeWriter()
            renameActiveFile().also {
                openFile(System.currentTimeMillis().toString() + "_active.txt")
                    ?: run {
                    pendingEntries.clear()
                    initialized = false
                }
                // Range(0, t) selects finished files whose end time is at most t, so this removes
                // everything older than oldestAllowedTime.
                filesInRange(AggregatorRequest.Range(0, oldestAllowedTime()))?.forEach { File(it).delete() }
            }
        } catch (e: IOException) {
            errorHandler?.invoke(e)
            EventLogger.error(TAG, "error rolling over file", e)
            null
        } finally {
            lock.unlock()
        }
    }

    private fun needsRollover(): Boolean {
        val rollover = if (activeFile != null) {
            // Adds one buffer's worth because up to bufferSize characters may not have reached the
            // file yet; with bufferSize 8192 and batchSize 100000, a size of 92000 gives 100192
            // and triggers a roll.
            currentFileSize + schema.bufferSize >= schema.batchSize
        } else {
            null
        }
        if (rollover == null) {
            EventLogger.notice(TAG, "Rollover check executed with no active file")
        }
        return rollover == true
    }

    /**
     * Runs on the shared Default scope; initialized mirrors whether an active writer could be
     * opened.
     */
    fun launchInit(): Job {
        return scope.launch(block = {
            try {
                initialized = openActiveWriter() != null
                if (initialized) {
                    EventLogger.info(TAG, "Aggregator has been initialized")
                }
            } catch (e: java.lang.Exception) {
                errorHandler?.invoke(e)
                EventLogger.error(TAG, "Error initializing aggregator", e)
            }
        })
    }

    fun launchRoll(): Job {
        return scope.launch(block = {
            drainPending()
        })
    }

    fun setErrorHandler(handler: ((Throwable) -> Unit)?) {
        this.errorHandler = handler
    }

    fun getErrorHandler(): ((Throwable) -> Unit)? = errorHandler

    fun launchSchemaUpdate(): Job {
        return scope.launch(block = {
            try {
                EventLogger.debug(TAG, "Updating schema $schema")
                // The marker line goes into the old file before closeWriter flushes and closes it,
                // so the file shows where the schema changed; flush then starts a fresh init
                // because attach already cleared initialized.
                bufferedWriter?.write("--- Aggregator schema has been updated ---")
                bufferedWriter?.newLine()
                closeWriter()
                schema = schema
                flush()
            } catch (e: java.lang.Exception) {
                errorHandler?.invoke(e)
                EventLogger.error(TAG, "Error updating the schema ", e)
            }
        })
    }

    /**
     * Only starts initialization when not initialized and otherwise returns after logging; it does
     * not write buffered text to disk.
     */
    @Synchronized
    override fun flush() {
        EventLogger.info(TAG, "Initializing aggregator")
        if (initialized) return
        launchInit()
    }

    override fun addEntry(text: String) {
        if (!initialized) return
        pendingEntries.add(text)
        scheduleRoll()
    }

    @Synchronized
    override fun query(file: AggregatorRequest): List<String>? {
        EventLogger.debug(TAG, "get called")
        return when (file) {
            is AggregatorRequest.Files -> listOf(file.path)
            is AggregatorRequest.All -> rollOver()?.let { listOf(it) }
            is AggregatorRequest.Range -> filesInRange(file)
            is AggregatorRequest.FileName -> if (File(logDir, file.name).exists()) listOf(
                "${logDir!!.path}${File.separator}${file.name}"
            ) else null
        }
    }

    @Synchronized
    override fun close() {
        // Clearing the flag first makes a running drain loop exit at its next check. launchClose
        // waits for the lock, so the join blocks the caller until any drain or rollover holding it
        // is done and the writer is closed.
        initialized = false
        closeJob = launchClose()
        errorHandler = null
        listener = null
        initJob?.cancel()
        closeJob?.let { runBlocking { it.join() } }
    }

    override fun subscribe(listener: ((String) -> Unit)?) {
        this.listener = listener
    }

    override fun remove(file: AggregatorRequest): Boolean {
        EventLogger.debug(TAG, "discard called")
        var success = true
        // With All, the active file is rolled first and the resulting finished file is then
        // deleted.
        val files = query(file)
        EventLogger.debug(TAG, "discard files count ${files?.size}")
        try {
            files?.forEach { file -> File(file).delete() }
        } catch (e: IOException) {
            errorHandler?.invoke(e)
            EventLogger.error(TAG, "error discarding batch: ", e)
            success = false
        }
        return success
    }

    override fun initialized(): Boolean {
        return initialized
    }

    @Synchronized
    override fun attach(schema: LogSchema) {
        EventLogger.debug(TAG, "updateSchema() called")
        // Before initialization the new schema is just stored for the next launchInit to use.
        if (!initialized) {
            this.schema = schema
            return
        }

        if (this.schema == schema) {
            EventLogger.info(TAG, "Aggregator schema have not changed")
            return
        }
        // Marks the aggregator uninitialized so draining stops. The update job closes the writer
        // and flush reopens it with the new schema.
        initialized = false
        this.schema = schema
        launchSchemaUpdate()
        initJob?.cancel()
    }

    /**
     * Runs under the lock so it cannot interleave with a drain or rollover; clearing logDir makes
     * the next ensureFolder take the schema's folder again.
     */
    fun launchClose(): Job {
        return scope.launch {
            lock.lock()
            try {
                closeWriter()
                logDir = null
                activeFile = null
                pendingEntries.clear()
            } finally {
                lock.unlock()
            }
        }
    }

    /**
     * Before each entry it checks for rollover and hands the finished path to the listener. On an
     * IOException with an error handler set, it stops and goes uninitialized; without one, it
     * rolls to a fresh file and stops, and the remaining entries wait for the next addEntry.
     */
    private fun drainPending() {
        try {
            lock.lock()
            loop@ while(initialized && !pendingEntries.isEmpty()) {
                // Thread.interrupted also clears the thread's interrupt flag.
                if (Thread.interrupted()) break
                try {
                    if (needsRollover()) {
                        val file = rollOver()
                        if (file != null && !TextUtils.isEmpty(file)) {
                            listener?.invoke(file)
                        }
                    }
                    bufferedWriter?.write(pendingEntries.poll())
                    bufferedWriter?.newLine()
                } catch (e: IOException) {
                    if (errorHandler != null) {
                        initialized = false
                        errorHandler?.invoke(e)
                        break@loop
                    }
                    rollOver()
                    break@loop
                }
            }
        } finally {
            lock.unlock()
        }
    }

    /**
     * Closing the BufferedWriter flushes into NotifyingFileWriter, which fires sizeListener once
     * more. Both references are cleared even when close throws.
     */
    private fun closeWriter() {
        bufferedWriter?.let {
            try {
                it.close()
            } catch (e: IOException) {
                errorHandler?.invoke(e)
                EventLogger.error(TAG, "error closing writer", e)
            }
        }
        bufferedWriter = null
        writer = null
    }

    /**
     * "1000_2500.txt" splits into ["1000", "2500"] and yields (1000, 2500); "1000_active.txt"
     * fails on "active".toLong() and, like names without an underscore, falls back to (-1, -1).
     */
    private fun parseFileRange(file: String): Pair<Long, Long> {
        return try {
            file.replace(".txt", "").split("_").let {
                if (it[1].contains("_active.txt")) {
                    Pair(it[0].toLong(), -1L) // Pair(from, to) | -1 -> invalid
                } else {
                    Pair(it[0].toLong(), it[1].toLong()) // Pair(from, to)
                }
            }
        } catch (e: Exception) {
            Pair(-1L, -1L) // Pair(from, to) | -1 -> invalid
        }
    }

    /**
     * With maxFileCount 3 and six sorted names [a, b, c, d, e, active], index 6-2-3=1 picks b,
     * whose end time removes a and b and leaves three finished files. Sorting by name is
     * chronological when timestamps have equal length, which puts the active file last.
     */
    fun oldestAllowedTime(): Long {
        val arr = logDir?.list()
        val oldestAllowed = if (arr.isNullOrEmpty() || arr.size - 1 <= schema.maxFileCount) 0L
        else {
            arr.apply { sort() }
            val fromFile = arr[arr.size - 2 - schema.maxFileCount]
            val (_, oldestTime) = parseFileRange(fromFile)
            oldestTime
        }

        val oldestByExpiration = System.currentTimeMillis() - schema.expirationTime
        // Takes the later of the count-based and expiration-based cutoffs, so whichever rule
        // removes more files wins.
        return if (oldestAllowed <= oldestByExpiration) oldestByExpiration else oldestAllowed
    }

    companion object {
        private const val TAG = "SDKRollingFileAggr"
        /**
         * Shared by every instance, so jobs from all aggregators run on the same Default
         * dispatcher scope.
         */
        private val scope = CoroutineScope(Dispatchers.Default)
    }
}
