/*
 * Holds nineteen captured values for the signed-in content and passes them to signedInRestart each
 * time it is called with a Composer and an Int. Because it is a plain (Composer, Int) -> Unit
 * object, it can be stored and invoked repeatedly. Its vals fix which objects and values every
 * later call receives.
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

/**
 * All fields are public vals, so callers can read the captured values but cannot replace them
 * after construction.
 */
class MainActivityLambda1(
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
    val firstCallback: (String) -> Unit,
    val secondCallback: (String) -> Unit,
    val thirdCallback: (String) -> Unit,
    val flag: Boolean,
    val value: Int,
    val value1: Int,
    val value2: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Arguments go out in constructor order, followed by p1 and p2 unchanged. If this order and
     * signedInRestart's parameters drift apart, same-typed values such as the three callbacks or
     * value, value1 and value2 would be swapped without a compile error.
     */
    override fun invoke(p1: Composer, p2: Int) = signedInRestart(householdsApi, chatApi, activeHouseholdStore, photosViewModel, attachmentUploading, aggregateViewModel, aggregateApi, listsApi, calendarWriteViewModel, termsApi, householdScope, householdDirectory, firstCallback, secondCallback, thirdCallback, flag, value, value1, value2, p1, p2)
}
