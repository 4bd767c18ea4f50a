/*
 * Chat media UI built with Compose: the GIPHY attribution mark, inline GIF previews for giphy
 * messages and message embeds, a GIF search dialog and an emoji grid. GifPreview is the shared
 * loader that every GIF view goes through: callers pass suspend functions that return raw bytes,
 * and it decodes a still and then the animation off the main thread. All of its state is keyed by
 * a string, so a new key resets it and starts a fresh load. GiphyPicker keeps query, results,
 * loading and failure state, and runs GiphyClient.search in its own coroutine scope. Both pickers
 * report a choice through onSelect and leave closing to the caller's onClose.
 */
package com.zalvazo.screens

import androidx.compose.foundation.Image
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.zalvazo.R
import com.zalvazo.media.GifMedia
import com.zalvazo.media.GiphyClient
import com.zalvazo.net.MessageEmbed
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

import kotlinx.coroutines.launch

import kotlin.math.max
import kotlin.ranges.coerceIn

/**
 * The "Powered by GIPHY" attribution mark.
 */
@Composable
fun GiphyAttribution() {
    Image(
        painterResource(R.drawable.powered_by_giphy),
        contentDescription = "Powered by GIPHY",
        modifier = Modifier.height(28.dp).width(180.dp),
    )
}

/**
 * A giphy message's inline preview: the GIF plays with the GIPHY attribution
 * below it.
 */
@Composable
fun GiphyMessagePreview(id: String) {
    Column {
        // No stillLoad is given, so the spinner stays until the animation arrives. The remembered
        // loader resolves the id to a media URL and then fetches its bytes, and both steps run
        // inside GifPreview's effect.
        GifPreview(
            key = "giphy:$id",
            pageUrl = "https://giphy.com/gifs/$id",
            load = remember(id) {
                { GifMedia.fetch(GiphyClient.resolve(id).mediaUrl) }
            },
        )
        GiphyAttribution()
    }
}

/**
 * An embedded GIF plays inline and opens a larger view on tap.
 */
@Composable
fun EmbeddedGif(embed: MessageEmbed, identity: String) {
    val theme = LocalTheme.current
    // Only this composable owns the dialog's visibility: a tap on the preview sets it, and Close
    // or an outside dismiss clears it.
    var open by remember { mutableStateOf(false) }
    Column {
        Box(
            Modifier.widthIn(max = 320.dp)
                .semantics { contentDescription = embed.title ?: "GIF preview" }
                .clickable(onClickLabel = "Opens the GIF larger") { open = true },
        ) {
            // Uses embedHeight's defaults. For example, a 480×270 embed gives 220·270/480 = 123
            // (integer division), which falls inside 80..280 and is used as is.
            GifPreview(
                key = "embed:$identity",
                stillLoad = remember(embed) {
                    { GiphyClient.embedded(embed.stillUrl) }
                },
                load = remember(embed) { { GiphyClient.embedded(embed.url) } },
                height = embedHeight(embed),
            )
        }
        Text("via GIPHY", color = theme.text3, style = typeStyle(TypeStep.CAPTION))
    }
    if (open) {
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = {},
            dismissButton = {
                TextButton({ open = false }) { Text("Close") }
            },
            text = {
                Column {
                    // Uses a different key from the inline preview, so the dialog runs its own
                    // load and decode. At width 300 a 480×270 embed gives 168 dp, and a tall
                    // 200×800 embed gives 1200, which is clamped to 420.
                    GifPreview(
                        key = "embed-open:$identity",
                        stillLoad = remember(embed) { { GiphyClient.embedded(embed.stillUrl) } },
                        load = remember(embed) { { GiphyClient.embedded(embed.url) } },
                        height = embedHeight(embed, width = 300, tallest = 420),
                    )
                    Text("via GIPHY", color = theme.text3, style = typeStyle(TypeStep.CAPTION))
                }
            },
        )
    }
}

/**
 * A GIF loaded once per [key]: the still ([stillLoad]) while the animation loads, then the
 * animation, which plays only where the system lets animations run. [pageUrl] adds a link to the
 * GIF's page.
 */
@Composable
fun GifPreview(
    key: String,
    pageUrl: String? = null,
    stillLoad: (suspend () -> ByteArray?)? = null,
    height: Dp = 180.dp,
    load: suspend () -> ByteArray?,
) {
    val context = LocalContext.current
    val theme = LocalTheme.current
    // The three states are remembered per key. A new key resets them to null/false, matching the
    // relaunch of the effect below.
    var still by remember(key) { mutableStateOf<ImageBitmap?>(null) }
    var moving by remember(key) { mutableStateOf<Drawable?>(null) }
    var failed by remember(key) { mutableStateOf(false) }
    // Only key restarts the load. New loader lambdas passed with the same key are not picked up
    // until the key changes.
    LaunchedEffect(key) {
        try {
            // If stillLoad is absent or returns null, still stays null. decodeByteArray returns
            // null for bytes it can't decode, which also leaves still null. An exception here
            // skips the animation load as well and lands in the generic catch.
            stillLoad?.invoke()?.let { bytes ->
                still = withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }?.asImageBitmap()
            }
            val bytes = load()
            if (bytes == null) {
                // An error message is shown only when there is nothing else to show. If a still
                // was decoded, it stays on screen in place of the error.
                failed = still == null
                return@LaunchedEffect
            }
            val drawable = withContext(Dispatchers.Default) {
                // ImageDecoder yields an AnimatedImageDrawable for animated input and a static
                // drawable otherwise. Decoding runs on Dispatchers.Default to keep it off the main
                // thread.
                ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(bytes)))
            }
            // The drawable is started only when GifMotion.animates(context) returns true.
            // Otherwise it is shown but not started.
            if (drawable is AnimatedImageDrawable && GifMotion.animates(context)) drawable.start()
            moving = drawable
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            failed = still == null
        }
    }
    Column {
        Box(Modifier.height(height).widthIn(max = 320.dp), contentAlignment = Alignment.Center) {
            val shownStill = still
            // Display priority is the animation, then the still, then the error text, then a
            // spinner while nothing has arrived yet.
            when {
                moving != null -> Image(rememberDrawablePainter(moving), null, contentScale = ContentScale.Fit)
                shownStill != null -> Image(shownStill, null, contentScale = ContentScale.Fit)
                failed -> Text("This GIF could not be loaded.", color = theme.text3, style = typeStyle(TypeStep.CAPTION))
                else -> CircularProgressIndicator(Modifier.size(20.dp), color = theme.text3, strokeWidth = 2.dp)
            }
        }
        if (pageUrl != null) {
            val uri = LocalUriHandler.current
            // runCatching drops any exception from openUri, for example when no app can handle the
            // link.
            TextButton({ runCatching { uri.openUri(pageUrl) } }) { Text("Open on GIPHY") }
        }
    }
}

/** The inline height for an embed: scaled from the embed's dimensions to the
 * given width, clamped between 80 and [tallest]. */
fun embedHeight(embed: MessageEmbed, width: Int = 220, tallest: Int = 280): Dp =
    (width * embed.height / max(embed.width, 1)).coerceIn(80, tallest).dp

/**
 * GIF search dialog: the user types a query, presses Search, and taps a result to pass it to
 * onSelect. Results stay null until the first search completes.
 */
@Composable
fun GiphyPicker(onSelect: (GiphyClient.Result) -> Unit, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<GiphyClient.Result>?>(null) }
    var loading by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {},
        dismissButton = { TextButton(onClose) { Text("Close") } },
        title = { Text("GIF") },
        text = {
            Column {
                GiphyAttribution()
                Text(
                    "Only your search words are sent to GIPHY when you press Search.",
                )
                Text(
                    "A GIF you send plays from GIPHY, so GIPHY sees the internet " +
                        "address of every device that shows it.",
                )
                // When the client is not configured, this note is shown and the Search button
                // below stays disabled.
                if (!GiphyClient.configured) Text("GIF search is not available in this build.")
                OutlinedTextField(
                    query,
                    {
                        // Cap the query at 128 characters.
                        query = it.take(128)
                    },
                    Modifier.fillMaxWidth(),
                    label = { Text("Search") },
                )
                TextButton(
                    {
                        // The term is trimmed and captured at click time, so edits made while a
                        // search runs do not change it.
                        val term = query.trim()
                        scope.launch {
                            // Setting loading disables the Search button, so the button can't
                            // start a second search while one is in flight. Clearing failed hides
                            // the previous error.
                            loading = true; failed = false
                            try {
                                results = GiphyClient.search(term)
                                loading = false
                            } catch (e: Exception) {
                                // On failure the old list is cleared, so stale results are not
                                // shown beside the error text.
                                results = null
                                loading = false
                                failed = true
                            }
                        }
                    },
                    enabled = GiphyClient.configured && !loading && query.isNotBlank(),
                ) { Text("Search") }
                if (loading) Text("Loading GIF…")
                if (failed) Text(
                    "Could not load this attachment.",
                )
                // An empty list means a search found nothing. Null means no search has succeeded
                // yet, so no message is shown.
                if (results != null && results!!.isEmpty()) Text("No GIFs found.")
                LazyColumn(Modifier.heightIn(max = 320.dp)) {
                    // Items are keyed by GIF id, and LazyColumn requires these keys to be unique
                    // within the list. A tap calls onSelect but does not close the dialog.
                    items(results ?: emptyList(), key = { it.id }) { gif ->
                        AsyncImage(
                            gif.mediaUrl,
                            "Click to queue GIF",
                            Modifier.fillMaxWidth().heightIn(max = 180.dp)
                                .clickable { onSelect(gif) }
                                .padding(6.dp),
                        )
                    }
                }
            }
        },
    )
}

/** An emoji picker. */
@Composable
fun EmojiPicker(onSelect: (String) -> Unit, onClose: () -> Unit) {
    // The fixed set of 20 emojis is laid out as 5 rows of 4 by chunked(4) below.
    val emojis = listOf(
        "😀", "😊", "😂", "😍", "🥳", "👍", "👏", "🙌", "🙏", "💪", "❤️", "🎉",
        "✅", "👀", "🤔", "😅", "😢", "😴", "🔥", "💯",
    )
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {},
        dismissButton = { TextButton(onClose) { Text("Close") } },
        title = { Text("Emoji") },
        text = {
            Column {
                for (row in emojis.chunked(4)) Row {
                    // Each button has at least a 48 dp touch target. Selecting an emoji does not
                    // close the dialog; the caller decides that through onSelect or onClose.
                    for (emoji in row) TextButton(
                        { onSelect(emoji) },
                        Modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp),
                    ) {
                        Text(emoji)
                    }
                }
            }
        },
    )
}
