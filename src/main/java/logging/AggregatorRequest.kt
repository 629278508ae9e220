package logging

/**
 * Which log files a repository query or removal is about.
 */
sealed class AggregatorRequest {
    /** The file at [path]. */
    class Files(val path: String) : AggregatorRequest()

    /** The active file, closed and rolled so it can be handed on. */
    object All : AggregatorRequest()

    /** Closed files by their time range; a bound of 0 is open. */
    class Range(val from: Long, val to: Long) : AggregatorRequest()

    /** The file named [name] in the log folder. */
    class FileName(val name: String) : AggregatorRequest()
}
