/*
 * Bundles the bottom bar's thread summary, draft text, messages, dictation controls, counts and
 * callbacks. When invoked, it forwards them with the Composer and Int to
 * conversationBottomBarContent. Every field is a plain value, including canSend and canEdit, so
 * each reflects the moment this object was built.
 */
package com.zalvazo.screens

import androidx.compose.runtime.Composer
import com.zalvazo.net.ChatMessage
import com.zalvazo.net.ChatThreadSummary

internal class ConversationScreenLambda89(
    private val `$summary`: ChatThreadSummary,
    private val `$composerDraft`: kotlin.String,
    private val `$displayMessages`: List<ChatMessage>,
    private val `$currentDictation`: DictationState,
    private val `$pauseMicDictation`: () -> Unit,
    private val `$resumeMicDictation`: () -> Unit,
    private val `$onSend`: () -> Unit,
    private val `$onStopGeneration`: () -> Unit,
    private val `$canSend`: Boolean,
    private val `$hideNames`: kotlin.String,
    private val `$displayParticipantCount`: Int,
    private val `$generatingCount`: Int,
    private val `$onHideNamesChanged`: () -> Unit,
    private val `$canEdit`: Boolean,
    private val `$$dirty1`: Int,
    private val `$$dirty`: Int,
    private val `$$changed`: Int
) : Function2<Composer?, Int, kotlin.Unit> {
    override fun invoke(p1: Composer?, p2: Int) {
        // `$$dirty1`, `$$dirty` and `$$changed` pass through unchanged before p1 and p2. As three
        // adjacent Ints, their order must match the callee's.
        conversationBottomBarContent(
            `$summary`, `$composerDraft`, `$displayMessages`, `$currentDictation`, `$pauseMicDictation`,
            `$resumeMicDictation`, `$onSend`, `$onStopGeneration`, `$canSend`, `$hideNames`,
            `$displayParticipantCount`, `$generatingCount`, `$onHideNamesChanged`, `$canEdit`,
            `$$dirty1`, `$$dirty`, `$$changed`, p1, p2
        )
    }

}
