/*
 * Bundles the conversation screen's state, callbacks, and scroll, focus and coroutine handles into
 * one object. When it is invoked with a Composer and an Int, it hands all of them to
 * conversationBodyContent. Values held as State or MutableState are forwarded as holders, so
 * conversationBodyContent reads their current value each time it runs. Plain values such as the
 * message list, the dictation state, the context and the record-audio flag stay as they were when
 * this object was built, so seeing a change in them takes a new instance.
 */
package com.zalvazo.screens

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.zalvazo.net.ChatMessage
import com.zalvazo.theme.ThemeColors
import kotlinx.coroutines.CoroutineScope

/**
 * Many fields share the State<Boolean> type, so the compiler cannot catch two of them being
 * swapped. The constructor order and the argument order in invoke must be kept in step with
 * conversationBodyContent's parameter list.
 */
internal class ConversationScreenLambda17(
    private val `$viewModel`: ConversationViewModel,
    private val `$messages`: List<ChatMessage>,
    private val `$currentDictation`: DictationState,
    private val `$resumeMicDictation`: () -> Unit,
    private val `$onSend`: () -> Unit,
    private val `$composerFocused$delegate`: MutableState<Boolean>,
    private val `$micBothToggle`: () -> Unit,
    private val `$micAgentPressed$delegate`: MutableState<Boolean>,
    private val `$showReplyChip$delegate`: State<Boolean>,
    private val `$showStop$delegate`: State<Boolean>,
    private val `$canSend$delegate`: State<Boolean>,
    private val `$listState`: ScrollState,
    private val `$thumbRevealedByAttachmentId`: SnapshotStateMap<String, ThumbRevealState>,
    private val `$hasFocus$delegate`: MutableState<Boolean>,
    private val `$scope`: CoroutineScope,
    private val `$showHitlPushZone$delegate`: State<Boolean>,
    private val `$colors$delegate`: State<ThemeColors>,
    private val `$trayPermissionDenied$delegate`: State<Boolean>,
    private val `$keyboardController$delegate`: State<SoftwareKeyboardController?>,
    private val `$focusManager$delegate`: State<FocusManager>,
    private val `$stopMicRequest$delegate`: State<String?>,
    private val `$cleanPressedFired$delegate`: State<Boolean>,
    private val `$canEdit$delegate`: State<Boolean>,
    private val `$stopDragOffsetPx$delegate`: State<Float>,
    private val `$context`: Context,
    private val `$hasRecordAudio`: Boolean,
    private val `$stopPressed$delegate`: State<Boolean>,
    private val `$cancelRecordTapTarget$delegate`: State<Boolean>,
    private val `$stopCoalescing$delegate`: State<Boolean>,
    private val `$showImageOnlyTray$delegate`: State<Boolean>,
    private val `$hasDraftPictures$delegate`: State<Boolean>,
    private val `$hasDictation$delegate`: State<Boolean>,
    private val `$dictationBuffer$delegate`: State<String>,
    private val `$hasAnyTray$delegate`: State<Boolean>,
    private val `$hasExpandedFromText$delegate`: State<Boolean>,
    private val `$hasExpandableText$delegate`: State<Boolean>,
    private val `$showTray$delegate`: State<Boolean>
) : Function2<Composer?, Int, kotlin.Unit> {
    // p1 is the Composer and p2 the Int supplied by the caller of this content. Neither is
    // inspected here, so a null Composer reaches conversationBodyContent as it came.
    override fun invoke(p1: Composer?, p2: Int) {
        // All 37 captured values are passed positionally in declaration order, followed by p1 and
        // p2, for 39 arguments in all.
        conversationBodyContent(
            `$viewModel`, `$messages`, `$currentDictation`, `$resumeMicDictation`, `$onSend`,
            `$composerFocused$delegate`, `$micBothToggle`, `$micAgentPressed$delegate`,
            `$showReplyChip$delegate`, `$showStop$delegate`, `$canSend$delegate`, `$listState`,
            `$thumbRevealedByAttachmentId`, `$hasFocus$delegate`, `$scope`, `$showHitlPushZone$delegate`,
            `$colors$delegate`, `$trayPermissionDenied$delegate`, `$keyboardController$delegate`,
            `$focusManager$delegate`, `$stopMicRequest$delegate`, `$cleanPressedFired$delegate`,
            `$canEdit$delegate`, `$stopDragOffsetPx$delegate`, `$context`, `$hasRecordAudio`,
            `$stopPressed$delegate`, `$cancelRecordTapTarget$delegate`, `$stopCoalescing$delegate`,
            `$showImageOnlyTray$delegate`, `$hasDraftPictures$delegate`, `$hasDictation$delegate`,
            `$dictationBuffer$delegate`, `$hasAnyTray$delegate`, `$hasExpandedFromText$delegate`,
            `$hasExpandableText$delegate`, `$showTray$delegate`, p1, p2
        )
    }

}
