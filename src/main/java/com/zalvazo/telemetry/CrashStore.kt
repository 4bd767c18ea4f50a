package com.zalvazo.telemetry

import android.content.Context
import java.io.File
import java.io.IOException

/**
 * One-deep store for the last crash. A fresh crash overwrites the old one. Writes land in a staging file first, so a reader never sees a record cut off mid-write.
 */
class CrashStore(private val directory: File) {
    /**
     * noBackupFilesDir is left out of Android backups, so a crash is not restored onto another
     * device.
     */
    constructor(context: Context) : this(File(context.noBackupFilesDir, "crash"))

    private val file: File get() = File(directory, FILE)
    private val staging: File get() = File(directory, "$FILE.tmp")

    /** The stored crash, or null when nothing has been recorded. Never throws. */
    fun read(): CrashRecord? = runCatching {
        file.takeIf(File::isFile)?.readText()?.let(CrashRecord::decode)
    }.getOrNull()

    /**
     * Replaces the stored crash with [record]. Throws when the directory cannot be written.
     */
    @Throws(IOException::class)
    fun write(record: CrashRecord) {
        directory.mkdirs()
        val encoded = CrashRecord.encode(record)
        staging.writeText(encoded)
        // renameTo returns false instead of throwing; then the record is written in place and the
        // staging copy removed.
        if (!staging.renameTo(file)) {
            file.writeText(encoded)
            staging.delete()
        }
    }

    /** Forgets the stored crash. A no-op when nothing is stored. */
    fun clear() {
        file.delete()
        // Also drops a staging file left by a write that stopped before its rename.
        staging.delete()
    }

    private companion object {
        const val FILE = "last-crash.json"
    }
}
