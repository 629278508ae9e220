/*
 * Wraps FileWriter so that, after each of the four write overloads finishes, the optional callback
 * receives the file's path and its length as read from disk, not a count of the characters passed
 * in.
 */
package app.torravia

import java.io.File
import java.io.FileWriter

internal class NotifyingFileWriter(val file: File, private val append: Boolean) : FileWriter(file, append) {
    var callback: ((path: String, size: Long) -> Unit)? = null

    override fun write(cbuf: CharArray, off: Int, len: Int) {
        super.write(cbuf, off, len)
        callback?.invoke(file.path, file.length())
    }

    override fun write(str: String, off: Int, len: Int) {
        super.write(str, off, len)
        callback?.invoke(file.path, file.length())
    }

    override fun write(cbuf: CharArray) {
        super.write(cbuf)
        callback?.invoke(file.path, file.length())
    }

    override fun write(str: String?) {
        super.write(str)
        callback?.invoke(file.path, file.length())
    }
}
