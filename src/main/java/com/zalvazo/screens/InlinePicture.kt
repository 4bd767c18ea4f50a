/*
 * Shows a picture attachment in a fixed-size rounded box and opens a full-screen dialog when it is
 * tapped. InlinePicture calls load(false), decodes the bytes on Dispatchers.Default, and shows one
 * of three states: the image, a failure message with a retry control, or a spinner. PictureViewer
 * calls load(true) and decodes with its own decoder. Until that finishes, it shows the bitmap
 * handed over from the inline view. The viewer keeps the raw bytes for sharing and applies zoom
 * and pan through scale and offset state that gesture helpers change and graphicsLayer reads.
 */
package com.zalvazo.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.zalvazo.net.Attachment
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.Mode
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.themeFor
import com.zalvazo.theme.typeStyle

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows a picture attachment inline: loads and decodes it off the main thread, offers a retry when that
 * fails, and opens the full-screen viewer on a tap.
 */
@Composable
fun InlinePicture(attachment: Attachment, load: suspend (Boolean) -> ByteArray?) {
    // The theme supplies the corner radius, spacing steps, touch-target minimum and colours used
    // below.
    val colors = LocalTheme.current
    val shape = RoundedCornerShape(colors.radius.inner.dp)
    // PictureDecode.box turns the attachment's aspect ratio into a width and height pair, so the
    // box is sized before any bytes arrive and the layout does not jump when the image appears.
    val (boxWidth, boxHeight) = PictureDecode.box(attachment.aspectRatio)
    // Keyed on attachment.id, so when this call site is given a different attachment, the image,
    // failure flag and retry counter all start fresh.
    var image by remember(attachment.id) { mutableStateOf<ImageBitmap?>(null) }
    var failed by remember(attachment.id) { mutableStateOf(false) }
    // Incrementing this re-runs the load below.
    var retry by remember(attachment.id) { mutableIntStateOf(0) }
    // Remembered without a key, so changing the attachment does not close an open viewer.
    var fullScreen by remember { mutableStateOf(false) }
    val name = AttachmentText.name(attachment)

    // The effect restarts whenever the id or retry changes, and each restart cancels the coroutine
    // still running.
    LaunchedEffect(attachment.id, retry) {
        // Once an image is decoded, a restart does no further work.
        if (image != null) return@LaunchedEffect
        // Clearing the flag first means the when below falls through to the spinner during a
        // retry.
        failed = false
        try {
            // The inline view passes false and the viewer passes true; the caller's load decides
            // what the flag selects.
            val bytes = load(false)
            // A null result from load skips decoding, and a null result from decoding leaves
            // bitmap null; both end in the failed state.
            val bitmap = withContext(Dispatchers.Default) { bytes?.let(::decodeInlinePicture) }
            image = bitmap?.asImageBitmap()
            failed = bitmap == null
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            failed = true
        }
    }

    Box(
        modifier = Modifier
            .size(boxWidth.dp, boxHeight.dp)
            .clip(shape)
            .background(colors.raised, shape)
            .border(1.dp, colors.line, shape),
        contentAlignment = Alignment.Center
    ) {
        // The order of the branches matters: a decoded image wins, then failure, and otherwise the
        // load is still in progress.
        when {
            image != null -> {
                Image(
                    bitmap = image!!,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .fillMaxSize()
                        .clickable { fullScreen = true }
                        .semantics {
                            contentDescription = "Picture, $name"
                            // Gives accessibility services a labelled click action that does the
                            // same thing as the tap, and returns true to report that the action
                            // was handled.
                            onClick("Opens the picture full screen") {
                                fullScreen = true
                                true
                            }
                        }
                )
            }
            failed -> {
                Column(
                    modifier = Modifier.padding(colors.space.s3.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(colors.space.s2.dp)
                ) {
                    Text(
                        "This picture could not be loaded.",
                        color = colors.text2,
                        style = typeStyle(TypeStep.CAPTION),
                        textAlign = TextAlign.Center
                    )
                    // The minimum height keeps the retry control at the theme's touch-target size
                    // even though its text is small.
                    Box(
                        modifier = Modifier
                            .sizeIn(minHeight = colors.hitMin.dp)
                            .clickable { retry++ },
                        contentAlignment = Alignment.Center
                    ) {
                        Text("Try again", color = colors.accentText, style = typeStyle(TypeStep.LABEL))
                    }
                }
            }
            else -> {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(colors.space.s2.dp)
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                        color = colors.text3
                    )
                    Text(
                        "Loading picture…",
                        color = colors.text3,
                        style = typeStyle(TypeStep.CAPTION)
                    )
                }
            }
        }
    }

    // The inline bitmap is passed along so the viewer has something to show while its own load
    // runs.
    if (fullScreen) {
        PictureViewer(
            name = name,
            bitmap = image,
            load = { load(true) },
            onClose = { fullScreen = false }
        )
    }
}

/**
 * The full-screen viewer for a picture, with pinch zoom and drag, and sharing of the loaded original.
 */
@Composable
fun PictureViewer(
    name: String,
    bitmap: ImageBitmap?,
    load: suspend () -> ByteArray?,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    val colors = LocalTheme.current
    val scope = rememberCoroutineScope()

    // This state is not keyed, so it lasts as long as the dialog stays in composition and is lost
    // when the dialog closes.
    var image by remember { mutableStateOf<ImageBitmap?>(null) }
    var original by remember { mutableStateOf<ByteArray?>(null) }
    var failed by remember { mutableStateOf(false) }
    // Scale and offset are passed as state holders rather than values so the gesture helpers can
    // write to them and graphicsLayer recomposes with the new transform.
    val scale = remember { mutableFloatStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }

    // The Unit key means one load each time the viewer enters composition.
    LaunchedEffect(Unit) {
        try {
            val bytes = load()
            val decoded = withContext(Dispatchers.Default) { bytes?.let(::decodePictureViewerImage) }
            // The raw bytes are kept even when decoding fails, so Share still appears whenever
            // load returned bytes.
            original = bytes
            image = decoded?.asImageBitmap()
            failed = decoded == null
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            failed = true
        }
    }

    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        // The viewer always uses the chat theme's colours.
        val ink = themeFor(Mode.CHAT)
        // The viewer's own decode takes priority, with the inline bitmap as a fallback. If both
        // are null and nothing has failed, a spinner shows; if loading failed, the centre stays
        // empty and the message below appears.
        val shown = image ?: bitmap
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(ink.ground),
            contentAlignment = Alignment.TopStart
        ) {
            when {
                shown != null -> {
                    Image(
                        bitmap = shown,
                        contentDescription = "Picture, $name",
                        contentScale = ContentScale.Fit,
                        modifier = Modifier
                            .fillMaxSize()
                            .pointerInput(Unit) { pictureViewerTransformGestures(scale, offset) }
                            .pointerInput(Unit) { pictureViewerTapGestures(scale, offset) }
                            .graphicsLayer(
                                scaleX = scale.floatValue,
                                scaleY = scale.floatValue,
                                translationX = offset.value.x,
                                translationY = offset.value.y
                            )
                    )
                }
                !failed -> {
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center),
                        color = ink.text
                    )
                }
            }

            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = colors.space.s2.dp, vertical = colors.space.s4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    TextButton(
                        onClick = onClose,
                        modifier = Modifier.sizeIn(minHeight = colors.hitMin.dp)
                    ) { Text("Close", color = ink.text) }
                    // The weighted spacer pushes Share to the far end of the row.
                    Spacer(Modifier.weight(1f))
                    // Share only appears after the viewer's load has returned bytes.
                    original?.let { bytes ->
                        TextButton(
                            onClick = { scope.launch { sharePictureFile(context, name, bytes) } },
                            modifier = Modifier.sizeIn(minHeight = colors.hitMin.dp)
                        ) { Text("Share", color = ink.text) }
                    }
                }
                // This spacer takes up the remaining height, placing the failure message at the
                // bottom of the screen.
                Spacer(Modifier.weight(1f))
                if (failed) {
                    Text(
                        "This picture could not be loaded.",
                        color = ink.text,
                        style = typeStyle(TypeStep.CAPTION),
                        modifier = Modifier.padding(colors.space.s4.dp)
                    )
                }
            }
        }
    }
}

/**
 * A file-private Float constant set to 5f.
 */
private const val MAX_SCALE = 5f
