/*
 * Carries the sign-in view model plus the shared API and view-model dependencies, and replays them
 * into signInGateRestart whenever it is called with a Composer and an Int. Unlike
 * MainActivityLambda1 it has no callbacks or flag, only two Ints.
 */
package com.zalvazo

import androidx.compose.runtime.Composer
import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.AggregateApi
import com.zalvazo.net.ChatApi
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.ListsApi
import com.zalvazo.net.TermsApi
import com.zalvazo.photos.AttachmentUploading
import com.zalvazo.screens.AggregateViewModel
import com.zalvazo.screens.CalendarWriteViewModel
import com.zalvazo.screens.HouseholdDirectory
import com.zalvazo.screens.HouseholdScope
import com.zalvazo.screens.PhotosViewModel
import com.zalvazo.screens.SignInViewModel

/**
 * After signInViewModel, the dependencies follow the same order as MainActivityLambda1's first
 * twelve fields.
 */
class MainActivityLambda15(
    val signInViewModel: SignInViewModel,
    val householdsApi: HouseholdsApi,
    val chatApi: ChatApi,
    val activeHouseholdStore: ActiveHouseholdStore,
    val photosViewModel: PhotosViewModel,
    val attachmentUploading: AttachmentUploading,
    val aggregateViewModel: AggregateViewModel,
    val aggregateApi: AggregateApi,
    val listsApi: ListsApi,
    val calendarWriteViewModel: CalendarWriteViewModel,
    val termsApi: TermsApi,
    val householdScope: HouseholdScope,
    val householdDirectory: HouseholdDirectory,
    val value: Int,
    val value1: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Forwards all fifteen fields in declaration order, then p1 and p2. Swapping value and value1
     * would still compile, so any change to signInGateRestart's parameters must be mirrored here.
     */
    override fun invoke(p1: Composer, p2: Int) = signInGateRestart(signInViewModel, householdsApi, chatApi, activeHouseholdStore, photosViewModel, attachmentUploading, aggregateViewModel, aggregateApi, listsApi, calendarWriteViewModel, termsApi, householdScope, householdDirectory, value, value1, p1, p2)
}
