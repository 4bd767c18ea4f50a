package com.zalvazo.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.time.Instant

/**
 * One immediate, foreground fix for runtime use, most-accurate provider first.
 * With no usable provider, a failed registration, a disabled provider or a timeout, the
 * completion receives null — never a pretended fix.
 */
@SuppressLint("MissingPermission") // a missing permission makes the registration throw, which resolves no-fix
class CurrentLocation(private val context: Context) {
    private val manager = context.getSystemService(LocationManager::class.java)
    private val handler = Handler(Looper.getMainLooper())
    private var listener: LocationListener? = null
    /**
     * Bumped by every cancel(). A callback or timeout whose captured token no longer matches
     * belongs to an earlier or cancelled request and does nothing.
     */
    private var generation = 0

    fun request(done: (LocationContext?) -> Unit) {
        // Drops any previous listener and timeout first, so only the newest request can call its
        // completion. The token is read after that bump.
        cancel()
        val token = generation
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val providers = (if (fine) listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        else listOf(LocationManager.NETWORK_PROVIDER))
        // First enabled provider, most accurate first.
        val provider = providers.firstOrNull { manager.isProviderEnabled(it) }
        if (provider == null) {
            done(null)
            return
        }
        val callback = object : LocationListener {
            override fun onLocationChanged(loc: Location) {
                // Fixes that deliver rejects leave the request waiting for a later fix or the
                // timeout.
                if (token != generation) return
                deliver(loc.hasAccuracy(), loc.latitude, loc.longitude, loc.accuracy.toDouble(), loc.time) {
                    cancel()
                    done(it)
                }
            }
            // The active provider turning off mid-request means no fix can come; resolve
            // with none now instead of waiting out the full timeout.
            override fun onProviderDisabled(provider: String) {
                if (token == generation) {
                    cancel()
                    done(null)
                }
            }
            override fun onProviderEnabled(provider: String) {}
            @Suppress("DEPRECATION")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        }
        listener = callback
        try {
            // distance 0 = time-only updates; any failure to register resolves with no fix.
            manager.requestLocationUpdates(provider, 0, 0f, callback, Looper.getMainLooper())
        } catch (_: Exception) {
            // Cancelled before completing so neither the listener nor a timeout can resolve a
            // second time.
            cancel()
            done(null)
            return
        }
        // Give up after 20 seconds unless this request was already resolved or cancelled.
        handler.postDelayed({
            if (token == generation) {
                cancel()
                done(null)
            }
        }, 20_000)
    }

    fun cancel() {
        generation++
        listener?.let { manager.removeUpdates(it) }
        listener = null
        // This handler only carries this instance's timeout, so clearing everything on it removes
        // just that.
        handler.removeCallbacksAndMessages(null)
    }

    companion object {
        /** Hands a fix to [finish] only if it has an accuracy and is fresh at [now]. */
        internal fun deliver(
            hasAccuracy: Boolean,
            latitude: Double,
            longitude: Double,
            accuracyM: Double,
            timeMillis: Long,
            now: Instant = Instant.now(),
            finish: (LocationContext) -> Unit,
        ) {
            // A fix with no accuracy is dropped without resolving, so the caller keeps waiting.
            if (!hasAccuracy) return
            // Instant.toString gives an ISO-8601 UTC timestamp, e.g. 0 ms becomes
            // "1970-01-01T00:00:00Z".
            val fix = LocationContext(latitude, longitude, accuracyM, Instant.ofEpochMilli(timeMillis).toString())
            if (!fix.fresh(now)) return
            finish(fix)
        }
    }
}
