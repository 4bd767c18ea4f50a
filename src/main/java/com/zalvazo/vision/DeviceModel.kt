/*
 * Turns the raw download facts and an optional download job into one DeviceModelState, then maps
 * that state to the actions a user may take and to a status line. resolve picks the state, using
 * percent for progress, and actions and status each read only that state. actions also needs to
 * know whether files exist on disk.
 */
package com.zalvazo.vision

import java.util.Locale

object DeviceModel {
    /**
     * Clamps received into 0..total, so a total of 0 or less gives 0 and received 150 of 100
     * becomes 99. The cap of 99 means progress never shows 100 before the state becomes Ready.
     */
    fun percent(received: Long, total: Long) =
        if (total <= 0) 0 else minOf(((received.coerceIn(0, total) * 100) / total).toInt(), 99)

    /**
     * Branch order matters: an active or waiting job wins even over installed, installed wins over
     * unsupported, and a failed job only shows for a supported model that is not installed.
     */
    fun resolve(
        supported: Boolean,
        installed: Boolean,
        partial: Long,
        total: Long,
        job: DownloadJob?,
    ): DeviceModelState = when {
        job?.phase == DownloadJob.Phase.RUNNING ->
            if (job.verifying) DeviceModelState.Verifying
            else DeviceModelState.Downloading(percent(maxOf(partial, job.bytes), total))
        job?.phase == DownloadJob.Phase.WAITING ->
            if (job.attempts > 0) DeviceModelState.WaitingToRetry(percent(maxOf(partial, job.bytes), total))
            else DeviceModelState.WaitingForNetwork(percent(maxOf(partial, job.bytes), total))
        installed -> DeviceModelState.Ready(total)
        !supported -> DeviceModelState.Unsupported
        job?.phase == DownloadJob.Phase.FAILED ->
            DeviceModelState.Failed(job.failure ?: DownloadFailure.NETWORK, job.code, percent(partial, total))
        partial > 0 -> DeviceModelState.Paused(percent(partial, total))
        else -> DeviceModelState.NotDownloaded
    }

    fun actions(state: DeviceModelState, hasFiles: Boolean) = when (state) {
        DeviceModelState.NotDownloaded -> listOf(ModelAction.DOWNLOAD)
        is DeviceModelState.Downloading, is DeviceModelState.WaitingForNetwork, is DeviceModelState.WaitingToRetry ->
            listOf(ModelAction.PAUSE)
        is DeviceModelState.Paused -> listOf(ModelAction.RESUME, ModelAction.DELETE)
        is DeviceModelState.Failed ->
            if (hasFiles) listOf(ModelAction.RETRY, ModelAction.DELETE) else listOf(ModelAction.RETRY)
        is DeviceModelState.Ready -> listOf(ModelAction.DELETE)
        DeviceModelState.Unsupported -> if (hasFiles) listOf(ModelAction.DELETE) else emptyList()
        // A download that is being verified offers no actions at all.
        DeviceModelState.Verifying -> emptyList()
    }

    /**
     * Decimal gigabytes with two places, using Locale.US so the separator is always a dot:
     * 1_500_000_000 gives "1.50".
     */
    fun size(bytes: Long) = "%.2f".format(Locale.US, bytes / 1_000_000_000.0)

    fun status(state: DeviceModelState) = when (state) {
        DeviceModelState.NotDownloaded -> "Model not downloaded"
        is DeviceModelState.WaitingForNetwork -> "Waiting for Wi-Fi to start the download."
        is DeviceModelState.WaitingToRetry -> "The connection dropped. The download will try again shortly."
        is DeviceModelState.Downloading -> "Downloading model, {percent}%".replace("{percent}", state.percent.toString())
        DeviceModelState.Verifying -> "Checking download"
        is DeviceModelState.Paused -> "Download paused at {percent}%".replace("{percent}", state.percent.toString())
        is DeviceModelState.Failed -> failureText(state.failure, state.code, state.percent)
        is DeviceModelState.Ready -> "Ready on this device, {size} GB".replace("{size}", size(state.bytes))
        DeviceModelState.Unsupported -> "This device cannot run the local vision model."
    }
}
