/*
 * Dumps buffered logcat (-d) and keeps, through -s, only AndroidRuntime error lines and DEBUG
 * lines at info or above.
 */
package com.galdalio.clash.util

object SystemLogcat {
    /** Crash-related logcat lines; "" when logcat can't be read. */
    fun dumpCrash(): String {
        return try {
            val process = Runtime.getRuntime()
                .exec(arrayOf("logcat", "-d", "-s", "AndroidRuntime:E", "DEBUG:I"))
            // Reading the output before waitFor keeps the child process from blocking on a full
            // pipe.
            val text = process.inputStream.bufferedReader().use { it.readText() }
            process.waitFor()
            text
        } catch (e: Exception) {
            ""
        }
    }
}
