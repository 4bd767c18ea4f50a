/*
 * Holds one message bubble's author labels and tints, text, reading result, attachments, embed,
 * banner and action callbacks. When it is invoked with a Composer and an Int, it passes them all
 * to messageBubbleContent. Every field is a plain value fixed at construction, so a changed
 * message needs a new instance rather than an update to this one.
 */
package com.zalvazo.screens

import androidx.compose.runtime.Composer
import com.zalvazo.net.MessageEmbed
import com.zalvazo.photos.TextInPicture

/**
 * The last four Int fields, `$$dirty2`, `$$dirty1`, `$$dirty` and `$$changed`, are forwarded
 * unchanged. All four share the Int type, so a swap would still compile and their order must match
 * the callee's.
 */
internal class ConversationScreenLambda6(
    private val `$displayAuthor`: String,
    private val `$initial`: String,
    private val `$authorTintHex`: String,
    private val `$initialTintHex`: String,
    private val `$venueLabel`: String,
    private val `$reading`: TextInPicture.Reading?,
    private val `$managedAttachments`: List<com.zalvazo.screens.attachments.ManagedAttachment>,
    private val `$originalBody`: String,
    private val `$body`: String,
    private val `$onSaveText`: () -> Unit,
    private val `$onFileDownloaded`: (String?) -> Unit,
    private val `$onOpenUrl`: (String) -> Unit,
    private val `$onDraftChanged`: () -> Unit,
    private val `$onClearReadHighlight`: (String) -> Unit,
    private val `$onRetryRead`: (String) -> Unit,
    private val `$embed`: MessageEmbed?,
    private val `$onCopyText`: () -> Unit,
    private val `$abortSignalledBanner`: kotlin.Pair<String?, String?>?,
    private val `$onExpandText`: () -> Unit,
    private val `$hadNoChange`: Boolean,
    private val `$onTranslate`: () -> Unit,
    private val `$onShareText`: (String) -> Unit,
    private val `$onDeselectAll`: (String) -> Unit,
    private val `$onSelectAll`: (String) -> Unit,
    private val `$onCopyLink`: () -> Unit,
    private val `$onShareLink`: () -> Unit,
    private val `$linkPreviewFraction`: Float,
    private val `$onOpenLink`: (Composer?, Int) -> Unit,
    private val `$$dirty2`: Int,
    private val `$$dirty1`: Int,
    private val `$$dirty`: Int,
    private val `$$changed`: Int
) : Function2<Composer?, Int, kotlin.Unit> {
    override fun invoke(p1: Composer?, p2: Int) {
        // All 32 fields go positionally in declaration order, then the Composer and the Int from
        // the caller.
        messageBubbleContent(
            `$displayAuthor`, `$initial`, `$authorTintHex`, `$initialTintHex`, `$venueLabel`, `$reading`,
            `$managedAttachments`, `$originalBody`, `$body`, `$onSaveText`, `$onFileDownloaded`, `$onOpenUrl`,
            `$onDraftChanged`, `$onClearReadHighlight`, `$onRetryRead`, `$embed`, `$onCopyText`,
            `$abortSignalledBanner`, `$onExpandText`, `$hadNoChange`, `$onTranslate`, `$onShareText`,
            `$onDeselectAll`, `$onSelectAll`, `$onCopyLink`, `$onShareLink`, `$linkPreviewFraction`,
            `$onOpenLink`, `$$dirty2`, `$$dirty1`, `$$dirty`, `$$changed`, p1, p2
        )
    }

}
