/*
 * Gathers the message list's inputs and, on invoke, passes them with a BoxScope, Composer and Int
 * to messageListBoxContent. These inputs are the scroll state, theme colors, view model, thumbnail
 * reveal map and several State-held collections. `$colors` is a plain ThemeColors captured at
 * construction, unlike a `$colors$delegate` State, so a theme change reaches this content only
 * through a new instance.
 */
package com.zalvazo.screens

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.zalvazo.theme.ThemeColors
import kotlinx.coroutines.CoroutineScope

/**
 * The collection fields are State holders, so the callee sees the latest selection, layout sizes,
 * callouts and pending attachments on each run. thumbRevealedByAttachmentId is a SnapshotStateMap
 * passed by reference, so its entries are shared with every other holder.
 */
internal class ConversationScreenLambda80(
    private val `$listState`: ScrollState,
    private val `$colors`: ThemeColors,
    private val `$viewModel`: ConversationViewModel,
    private val `$thumbRevealedByAttachmentId`: SnapshotStateMap<String, ThumbRevealState>,
    private val `$mailDlg$delegate`: MutableState<Boolean>,
    private val `$scope`: CoroutineScope,
    private val `$selectedMessageIds`: State<Set<String>>,
    private val `$layoutMap`: State<Map<String, androidx.compose.ui.unit.IntSize>>,
    private val `$revealedMessageIds`: State<Set<String>>,
    private val `$callouts`: State<List<com.zalvazo.screens.conversation.HitlCallout>>,
    private val `$resumeHits`: State<List<com.zalvazo.screens.conversation.ResumeQuoteMatcher.Hit>>,
    private val `$unvalidated`: State<List<String>>,
    private val `$pendingAttachments`: State<List<com.zalvazo.net.AttachmentEntry>>,
    private val `$currentViewportHeightPx$delegate`: State<Int>,
    private val `$listOverlayVisible$delegate`: State<Boolean>
) : Function3<BoxScope?, Composer?, Int, kotlin.Unit> {
    override fun invoke(p1: BoxScope?, p2: Composer?, p3: Int) {
        // The fifteen captured values go in declaration order, followed by p1, p2 and p3.
        messageListBoxContent(
            `$listState`, `$colors`, `$viewModel`, `$thumbRevealedByAttachmentId`, `$mailDlg$delegate`, `$scope`,
            `$selectedMessageIds`, `$layoutMap`, `$revealedMessageIds`, `$callouts`, `$resumeHits`,
            `$unvalidated`, `$pendingAttachments`, `$currentViewportHeightPx$delegate`,
            `$listOverlayVisible$delegate`, p1, p2, p3
        )
    }

}
