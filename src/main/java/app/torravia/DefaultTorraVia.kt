/*
 * Implements LogPipeline by wiring a filter, a formatter and a text repository into a single
 * Logger that is gated on a started flag. start sets the flag and flushes the aggregator if it
 * reports that it is not initialized. installUncaughtHandler puts a step that logs and closes the
 * aggregator in front of the default handler that was installed before it.
 */
package app.torravia

import eventlog.EventLogger
import logapi.LogPipeline
import logging.Formatter
import logging.LogFilter
import logging.Logger
import logging.TextRepository

class DefaultTorraVia(
    private var filter: LogFilter,
    private var template: Formatter<String>,
    private val aggregator: TextRepository
) : LogPipeline {

    /**
     * False until start runs. Both initialized() and the logger's isLoggable read it.
     */
    private var started = false

    private val logger: Logger<String, String>

    private val onAggregatorError: (Throwable) -> Unit = {
        EventLogger.info("DefaultTorraVia", "Aggregator Error. Reinitializing")
        initAggregator()
    }

    override fun initialized(): Boolean = started

    init {
        logger = object : Logger<String, String>(filter, template, aggregator) {
            // True only after start, and only while the repository is null or its initialized()
            // returns true.
            override fun isLoggable(): Boolean =
                started && repository?.initialized()?.not() != true
        }
    }


    @Synchronized
    fun start(): LogPipeline {
        started = true
        initAggregator()
        return this
    }


    private fun initAggregator() {
        EventLogger.debug("DefaultTorraVia", "initializeAggregator called")
        if (!aggregator.initialized()) {
            aggregator.flush()
        }
    }

    fun getLogger() = logger

    fun getFilter() = filter

    /**
     * Keeps the stored filter and the logger's own filter the same.
     */
    fun setFilter(filter: LogFilter) {
        this.filter = filter
        logger.setFilter(filter)
    }

    fun getTemplate() = template

    override fun getAggregator() = aggregator

    /**
     * Captures the current default handler first, so the new handler can pass each exception on to
     * it. Before that, it logs at level 7 if the logger is loggable, waits 500 ms and closes the
     * aggregator.
     */
    fun installUncaughtHandler() : DefaultTorraVia {
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread: Thread, e: Throwable ->
            if (logger.isLoggable()) {
                logger.log(7, "DefaultTorraVia", e.message ?: "Uncaught Exception", e)
            }
            Thread.sleep(500L)
            getAggregator().close()
            handler.uncaughtException(thread, e)
        }
        return this
    }

    companion object

}
