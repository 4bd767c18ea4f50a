/*
 * Runs the model download as a WorkManager job in the foreground, turning DeviceVision.download
 * callbacks into progress data and a notification that changes only when the percent does.
 * Outcomes become success, failure data naming the failure kind and code, or a retry on IO errors
 * until MAX_RETRIES is reached.
 */
package com.zalvazo.vision

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.IOException
import java.util.concurrent.CancellationException

class ModelDownloadWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val vision = DeviceVision(applicationContext)
        // If promotion to the foreground throws, the download still proceeds without it.
        runCatching { setForeground(foreground(0)) }
        // Last percent posted. Starting at -1 makes the first callback post unless its percent is
        // also -1, and later callbacks post only on a change, which limits progress and
        // notification updates.
        var shown = -1
        return try {
            vision.download(
                {
                    // Download finished; report the full size while the file is verified.
                    setProgressAsync(
                        workDataOf(
                            BYTES to 3_659_530_240L,
                            VERIFYING to true,
                        ),
                    )
                },
                { bytes ->
                    val percent = DeviceModel.percent(bytes, 3_659_530_240L)
                    if (percent != shown) {
                        shown = percent
                        setProgress(workDataOf(BYTES to bytes))
                        runCatching { setForeground(foreground(percent)) }
                    }
                },
            )
            Result.success()
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: ModelDownloadException) {
            Result.failure(workDataOf(FAILURE to failure.failure.name, CODE to failure.code))
        } catch (_: IOException) {
            // runAttemptCount starts at 0, so with MAX_RETRIES 5, runs 0 to 4 retry, and an IO
            // error on run 5 (the sixth) ends in a NETWORK failure with no code.
            if (runAttemptCount < MAX_RETRIES) {
                Result.retry()
            } else {
                Result.failure(workDataOf(FAILURE to "NETWORK"))
            }
        }
    }

    override suspend fun getForegroundInfo(): ForegroundInfo = foreground(0)

    /**
     * Recreating an existing channel does nothing, so calling this per update is harmless.
     * setOnlyAlertOnce keeps later updates silent.
     */
    private fun foreground(percent: Int): ForegroundInfo {
        applicationContext.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(
                NotificationChannel(CHANNEL, "Model download", NotificationManager.IMPORTANCE_LOW),
            )
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Downloading the on-device model")
            .setContentText("Downloading model, $percent%")
            .setProgress(100, percent, false)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
        // The data-sync service type is passed only from Android Q. Older versions use the
        // two-argument form.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        } else {
            ForegroundInfo(NOTIFICATION_ID, notification)
        }
    }

    companion object {
        const val BYTES = "bytes"
        const val VERIFYING = "verifying"
        const val FAILURE = "failure"
        const val CODE = "code"
        private const val CHANNEL = "device-model-download"
        private const val NOTIFICATION_ID = 4107
        const val MAX_RETRIES = 5
    }
}
