/*
 * Lists every state the on-device model can be in. The progress states carry a percent from 0 to
 * 99, and Ready carries the model size in bytes.
 */
package com.zalvazo.vision

sealed interface DeviceModelState {
    data object NotDownloaded : DeviceModelState
    data class WaitingForNetwork(val percent: Int) : DeviceModelState
    data class WaitingToRetry(val percent: Int) : DeviceModelState
    data class Paused(val percent: Int) : DeviceModelState
    data object Verifying : DeviceModelState
    data class Downloading(val percent: Int) : DeviceModelState
    data class Ready(val bytes: Long) : DeviceModelState
    /**
     * code and percent are passed to the failure text shown to the user.
     */
    data class Failed(val failure: DownloadFailure, val code: Int, val percent: Int) : DeviceModelState
    data object Unsupported : DeviceModelState
}
