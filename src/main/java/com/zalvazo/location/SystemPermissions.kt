/*
 * Reads the location grants through checkSelfPermission. Below API 29 there is no separate
 * background grant, so background access falls back to the fine-location result.
 */
package com.zalvazo.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

class SystemPermissions(private val context: Context) : Permissions {
    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    override fun fine() = granted(Manifest.permission.ACCESS_FINE_LOCATION)

    override fun background() =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        else fine()
}
