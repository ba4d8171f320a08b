/*
 * Reads and writes text config files so an interrupted write cannot leave a partial file in place.
 * A write goes to a sibling ".tmp" file synced to disk, copies the current non-empty file to
 * ".bak", then moves the temp file over the target. A read falls back to ".bak" when the main file
 * is missing, empty, unreadable or blank.
 */
package com.talvolia.chatplus.util

import java.io.File
import java.io.FileOutputStream
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.StandardCopyOption

object ConfigFileIO {

    fun backupFile(target: File): File {
        return File(target.parentFile, "${target.name}.bak")
    }

    fun tempFile(target: File): File {
        return File(target.parentFile, "${target.name}.tmp")
    }

    fun readTextWithBackup(target: File): String? {
        return readTextIfPresent(target) ?: readTextIfPresent(backupFile(target))
    }

    fun writeTextAtomically(target: File, text: String) {
        val parent = target.parentFile ?: error("Config file has no parent directory: ${target.absolutePath}")
        if (!parent.exists()) {
            parent.mkdirs()
        }

        val temporary = tempFile(target)
        try {
            FileOutputStream(temporary).use { output ->
                output.write(text.toByteArray(StandardCharsets.UTF_8))
                output.fd.sync()
            }
            // An empty target is not copied, so a truncated file never replaces an existing good
            // ".bak".
            if (target.exists() && target.length() > 0L) {
                target.copyTo(backupFile(target), overwrite = true)
            }
            Files.move(
                temporary.toPath(),
                target.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (e: Exception) {
            // Removes the stray ".tmp" before rethrowing.
            if (temporary.exists()) {
                temporary.delete()
            }
            throw e
        }
    }

    private fun readTextIfPresent(file: File): String? {
        if (!file.exists() || file.length() == 0L) {
            return null
        }
        // Read errors become null, so readTextWithBackup moves on to the backup.
        return runCatching { file.readText() }
            .getOrNull()
            ?.takeUnless { it.isBlank() }
    }
}
