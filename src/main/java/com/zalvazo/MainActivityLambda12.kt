/*
 * Captures chrome modes, three Compose states, the API and view-model dependencies and three
 * string callbacks, and forwards them all to chromeContentPrimary on every (Composer, Int) call.
 * MainActivityLambda26 holds the identical field list but targets chromeContentSecondary, so the
 * two differ only in which function they call.
 */
package com.zalvazo

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zalvazo.net.ActiveHouseholdStore
import com.zalvazo.net.ChatApi
import com.zalvazo.net.HouseholdsApi
import com.zalvazo.net.ListsApi
import com.zalvazo.net.TermsApi
import com.zalvazo.photos.AttachmentUploading
import com.zalvazo.screens.AggregateViewModel
import com.zalvazo.screens.CalendarWriteViewModel
import com.zalvazo.screens.HomeViewModel
import com.zalvazo.screens.HouseholdDirectory
import com.zalvazo.screens.HouseholdScope
import com.zalvazo.screens.PhotosViewModel
import com.zalvazo.theme.ChromeModes

/**
 * pendingState and dialogState are typed as writable states, while currentState is read-only here.
 * The star projections leave their value types unchecked by this class.
 */
class MainActivityLambda12(
    val chromeModes: ChromeModes,
    val pendingState: MutableState<*>,
    val currentState: State<*>,
    val householdsApi: HouseholdsApi,
    val homeViewModel: HomeViewModel,
    val activeHouseholdStore: ActiveHouseholdStore,
    val photosViewModel: PhotosViewModel,
    val chatApi: ChatApi,
    val householdScope: HouseholdScope,
    val householdDirectory: HouseholdDirectory,
    val attachmentUploading: AttachmentUploading,
    val aggregateViewModel: AggregateViewModel,
    val listsApi: ListsApi,
    val calendarWriteViewModel: CalendarWriteViewModel,
    val termsApi: TermsApi,
    val firstCallback: (String) -> Unit,
    val secondCallback: (String) -> Unit,
    val thirdCallback: (String) -> Unit,
    val dialogState: MutableState<*>,
) : Function2<Composer, Int, Unit> {
    /**
     * The dependency order here places chatApi after photosViewModel, unlike MainActivityLambda1.
     * Arguments must therefore match chromeContentPrimary's own parameter order, not another
     * lambda's.
     */
    override fun invoke(p1: Composer, p2: Int) = chromeContentPrimary(chromeModes, pendingState, currentState, householdsApi, homeViewModel, activeHouseholdStore, photosViewModel, chatApi, householdScope, householdDirectory, attachmentUploading, aggregateViewModel, listsApi, calendarWriteViewModel, termsApi, firstCallback, secondCallback, thirdCallback, dialogState, p1, p2)
}
