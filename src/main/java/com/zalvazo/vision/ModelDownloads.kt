/*
 * Schedules, cancels and watches one uniquely named WorkManager job that runs ModelDownloadWorker,
 * and turns its WorkInfo into a DownloadJob. start enqueues under WORK, pause cancels that name,
 * and observe maps the first WorkInfo of the name through job. job reads the progress keys "bytes"
 * and "verifying" and the output keys "failure" and "code", so the worker has to write its values
 * under these names.
 */
package com.zalvazo.vision

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

object ModelDownloads {
    const val WORK = "device-vision-model"

    /**
     * When metered networks are allowed, any connection will do; otherwise the job waits until an
     * unmetered network is available.
     */
    fun constraints(allowMetered: Boolean): Constraints = Constraints.Builder()
        .setRequiredNetworkType(if (allowMetered) NetworkType.CONNECTED else NetworkType.UNMETERED)
        .build()

    /**
     * REPLACE cancels any queued or running job of the same name. Calling start again therefore
     * restarts the job with the new constraints. Retries wait 30 seconds at first and then grow
     * exponentially.
     */
    fun start(context: Context, allowMetered: Boolean) {
        val request = OneTimeWorkRequest.Builder(ModelDownloadWorker::class.java)
            .setConstraints(constraints(allowMetered))
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(context)
            .enqueueUniqueWork(WORK, ExistingWorkPolicy.REPLACE, request)
    }

    fun pause(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK)
    }

    /**
     * Emits null while no job exists under WORK.
     */
    fun observe(context: Context): Flow<DownloadJob?> = WorkManager.getInstance(context)
        .getWorkInfosForUniqueWorkFlow(WORK)
        .map { list -> list.firstOrNull()?.let { job(it) } }

    /**
     * A failure name that matches no DownloadFailure entry gives null. A missing code gives 0.
     */
    fun job(info: WorkInfo): DownloadJob = DownloadJob(
        when (info.state) {
            WorkInfo.State.ENQUEUED, WorkInfo.State.BLOCKED -> DownloadJob.Phase.WAITING
            WorkInfo.State.RUNNING -> DownloadJob.Phase.RUNNING
            WorkInfo.State.SUCCEEDED -> DownloadJob.Phase.SUCCEEDED
            WorkInfo.State.FAILED -> DownloadJob.Phase.FAILED
            WorkInfo.State.CANCELLED -> DownloadJob.Phase.CANCELLED
        },
        info.progress.getLong("bytes", 0),
        info.progress.getBoolean("verifying", false),
        info.runAttemptCount,
        info.outputData.getString("failure")
            ?.let { name -> DownloadFailure.entries.firstOrNull { it.name == name } },
        info.outputData.getInt("code", 0),
    )
}
