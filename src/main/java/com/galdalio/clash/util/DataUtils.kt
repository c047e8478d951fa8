package com.galdalio.clash.util

import java.io.File

object DataUtils {
    /** Absolute paths of the files in [dirPath]; empty if it is missing or empty. */
    fun getAllFilePath(dirPath: String): List<String> {
        // listFiles gives null for a missing path or a non-directory.
        val files = File(dirPath).listFiles() ?: return emptyList()
        // Subdirectories are skipped, not searched.
        return files.filter { it.isFile }.map { it.absolutePath }
    }

    fun deleteFile(path: String): Boolean = File(path).delete()
}
