package com.zalvazo.location

import android.content.Context
import android.content.SharedPreferences

/** The toggle's memory across process death, in its own preferences file. */
class PreferencesSharingMemory(context: Context) : SharingMemory {
    private val prefs: SharedPreferences = context.getSharedPreferences("location-sharing", Context.MODE_PRIVATE)

    override fun read(): Boolean = prefs.getBoolean("sharingAnywhere", false)

    override fun write(value: Boolean) {
        // commit() writes synchronously, so the toggle is on disk before write returns. It blocks
        // the calling thread.
        prefs.edit().putBoolean("sharingAnywhere", value).commit()
    }
}
