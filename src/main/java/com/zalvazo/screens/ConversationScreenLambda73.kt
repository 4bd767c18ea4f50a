/*
 * Carries a message's menu handlers and state, and forwards them to messageMenuContent when
 * invoked with a ColumnScope, a Composer and an Int. Six fields are MutableState holders: mailDlg,
 * showDownload, showShare, menuAnchor, showMenu and showZoom. Writes made through these holders
 * are seen by every other holder of the same objects.
 */
package com.zalvazo.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.ClipboardManager
import com.zalvazo.net.ChatMessage
import kotlinx.coroutines.CoroutineScope

internal class ConversationScreenLambda73(
    private val `$viewModel`: ConversationViewModel,
    private val `$displayedMessage`: ChatMessage,
    private val `$onOpenThread`: (String) -> Unit,
    private val `$clipboardManager`: ClipboardManager,
    private val `$isMe`: Boolean,
    private val `$rowHasText`: Boolean,
    private val `$scope`: CoroutineScope,
    private val `$mailDlg$delegate`: MutableState<Boolean>,
    private val `$showDownload$delegate`: MutableState<String?>,
    private val `$showShare$delegate`: MutableState<String?>,
    private val `$menuAnchor$delegate`: MutableState<Rect?>,
    private val `$showMenu$delegate`: MutableState<Boolean>,
    private val `$showZoom$delegate`: MutableState<Boolean>
) : Function3<ColumnScope?, Composer?, Int, kotlin.Unit> {
    /**
     * The ColumnScope receiver p1 comes first among the call-time arguments, after the thirteen
     * captured values; none of p1, p2 or p3 is checked here.
     */
    override fun invoke(p1: ColumnScope?, p2: Composer?, p3: Int) {
        messageMenuContent(
            `$viewModel`, `$displayedMessage`, `$onOpenThread`, `$clipboardManager`, `$isMe`, `$rowHasText`,
            `$scope`, `$mailDlg$delegate`, `$showDownload$delegate`, `$showShare$delegate`,
            `$menuAnchor$delegate`, `$showMenu$delegate`, `$showZoom$delegate`, p1, p2, p3
        )
    }

}
