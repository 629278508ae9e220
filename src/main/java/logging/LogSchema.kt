/*
 * Immutable settings for one log folder: append flag, batch and buffer sizes, retention time in
 * milliseconds and a file cap, all defaulted except the path.
 */
package logging

import java.util.concurrent.TimeUnit

data class LogSchema(
    val folderPath: String,
    val appendActive: Boolean = true,
    val batchSize: Int = 500 * 1024,
    val bufferSize: Int = 32 * 1024,
    val expirationTime: Long = TimeUnit.HOURS.toMillis(72),   // 72 hours in ms
    val maxFileCount: Int = 10
) {
    override fun toString(): String =
        "Schema(folderPath=$folderPath, appendActive=$appendActive, batchSize=$batchSize, " +
            "bufferSize=$bufferSize, expirationTime=$expirationTime, maxFileCount=$maxFileCount)"
}
