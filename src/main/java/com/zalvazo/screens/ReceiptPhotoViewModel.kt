/*
 * Turns an optional photo asset id into an observable photo state. A null id settles on Absent.
 * Otherwise load mints a browse URL, fetches its bytes and publishes Shown, or maps the failure to
 * Refused, Absent or Error.
 */
package com.zalvazo.screens

import com.zalvazo.net.ApiError
import com.zalvazo.net.PhotosApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Serves the one receipt photo the strip asked for.
 */
class ReceiptPhotoViewModel(
  private val photos: PhotosApi,
  private val householdId: String,
  private val assetId: String?,
) {
  /**
   * Starts as Absent for a null id, so a photo-less receipt never shows Loading, even before load
   * runs.
   */
  private val _state = MutableStateFlow<ReceiptPhotoState>(
    if (assetId == null) ReceiptPhotoState.Absent else ReceiptPhotoState.Loading,
  )
  val state: StateFlow<ReceiptPhotoState> = _state.asStateFlow()

  /** Mints a browse link and pulls the bytes. The one path that shows a photo. */
  suspend fun load() {
    val id = assetId
    if (id == null) {
      _state.value = ReceiptPhotoState.Absent
      return
    }
    _state.value = ReceiptPhotoState.Loading
    _state.value = try {
      val minted = photos.mintUrl(householdId, id, variant = "browse")
      ReceiptPhotoState.Shown(photos.fetchBytes(minted.url))
    } catch (e: CancellationException) {
      // Rethrown so that cancelling the coroutine is not turned into an Error state.
      throw e
    } catch (e: ApiError) {
      // A 403 becomes Refused and a 409 becomes Absent; any other status, such as 500, becomes
      // Error.
      when (e.status) {
        403 -> ReceiptPhotoState.Refused
        409 -> ReceiptPhotoState.Absent
        else -> ReceiptPhotoState.Error
      }
    } catch (e: Exception) {
      ReceiptPhotoState.Error
    }
  }
}
