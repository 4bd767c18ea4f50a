/*
 * Draws tracker rows as tappable pins on a MapLibre map inside Compose and reports load, failure,
 * timeout and taps back to the caller. startMapView builds the view once, and a DisposableEffect
 * ties it to the lifecycle. That effect waits for the map and its style, then installs an empty
 * GeoJSON source and symbol layer. Two keyed LaunchedEffects rewrite the pins and reframe the
 * camera whenever rows or focus change, but only after the style exists. pinBitmap and
 * labelTypeface draw each pin icon on demand, and the style caches it under a name built from its
 * initial and selection.
 */
package com.zalvazo.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.view.MotionEvent
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.zalvazo.R
import com.zalvazo.net.TrackerRow
import com.zalvazo.theme.SystemBars
import com.zalvazo.theme.ThemeColors
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle
import kotlinx.coroutines.delay
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point
import kotlin.math.roundToInt

// MapLibre's MapView is imperative, so TrackerLiveMap wraps it behind one Compose-shaped
// boundary: rows in, display effects and tap events out. The AndroidView factory, lifecycle
// forwarding, Style mutation, and imperative camera operations stay confined behind this
// wrapper.

private const val PIN_SOURCE = "tracker-pins"
private const val PIN_LAYER = "tracker-pins"
/**
 * Feature property keys that are written in the pin effect and read back by the layer expressions
 * and the tap query.
 */
private const val PIN_ID = "id"
private const val PIN_ICON = "icon"
private const val PIN_ORDER = "order"

@Composable
fun TrackerLiveMap(
    rows: List<TrackerRow>,
    focused: String?,
    onPinTap: (String) -> Unit,
    onBackground: () -> Unit,
    onEvent: (TrackerMapEvent) -> Unit,
) {
    val context = LocalContext.current
    val theme = LocalTheme.current
    val density = LocalDensity.current.density
    val owner = LocalLifecycleOwner.current
    // These wrappers let listeners that are registered once inside the DisposableEffect always
    // call the newest lambdas without registering again.
    val currentPinTap by rememberUpdatedState(onPinTap)
    val currentBackground by rememberUpdatedState(onBackground)
    val currentEvent by rememberUpdatedState(onEvent)
    // The URI is read only when the DisposableEffect first runs, so a later theme change does not
    // restyle a map that is already loaded.
    val style = TrackerCamera.styleFor(!SystemBars.darkIconsOn(theme.ground))
    val badge = typeStyle(TypeStep.LABEL)
    // Remembered so one MapView lives for the whole composition. A null result means MapLibre
    // could not start, so FAILED is reported once and nothing else is set up.
    val mapView = remember { startMapView(context) }
    if (mapView == null) {
        LaunchedEffect(Unit) { currentEvent(TrackerMapEvent.FAILED) }
        return
    }
    // map and loadedStyle are Compose state, so assigning them from the async callbacks reruns the
    // pin and camera effects keyed on them.
    var map by remember { mutableStateOf<MapLibreMap?>(null) }
    var loadedStyle by remember { mutableStateOf<Style?>(null) }
    // Lets the first framing jump into place and later framings animate.
    var cameraApplied by remember { mutableStateOf(false) }

    DisposableEffect(mapView, owner) {
        // Only start, resume, pause and stop are forwarded here, because onCreate runs in
        // startMapView and onDestroy runs in onDispose.
        val lifecycle = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                else -> Unit
            }
        }
        owner.lifecycle.addObserver(lifecycle)
        val error = MapView.OnDidFailLoadingMapListener {
            currentEvent(TrackerMapEvent.FAILED)
        }
        mapView.addOnDidFailLoadingMapListener(error)
        mapView.getMapAsync { resolved ->
            map = resolved
            resolved.uiSettings.isRotateGesturesEnabled = true
            resolved.uiSettings.isTiltGesturesEnabled = true
            resolved.uiSettings.isAttributionEnabled = true
            // The tapped LatLng becomes screen pixels, and the rendered-feature query is filtered
            // by the string that also names PIN_LAYER. The first feature with an id counts as a
            // pin tap; otherwise the tap goes to the background handler. Returning true consumes
            // the click.
            resolved.addOnMapClickListener { position ->
                val point = resolved.projection.toScreenLocation(position)
                val id = resolved.queryRenderedFeatures(point, PIN_SOURCE)
                    .asSequence()
                    .mapNotNull { feature -> feature.getStringProperty(PIN_ID) }
                    .firstOrNull()
                if (id != null) {
                    currentPinTap(id)
                } else {
                    currentBackground()
                }
                true
            }
            // Each feature picks its icon by name. Overlap and ignore-placement keep every pin
            // drawn even when pins crowd together. The sort key of 1 draws the selected pin above
            // the unselected ones at 0.
            resolved.setStyle(Style.Builder().fromUri(style)) { ready ->
                ready.addSource(GeoJsonSource(PIN_SOURCE))
                val layer = SymbolLayer(PIN_LAYER, PIN_SOURCE).withProperties(
                    PropertyFactory.iconImage(Expression.get(PIN_ICON)),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconIgnorePlacement(true),
                    PropertyFactory.iconAnchor("center"),
                    PropertyFactory.symbolSortKey(Expression.get(PIN_ORDER)),
                )
                ready.addLayer(layer)
                loadedStyle = ready
                currentEvent(TrackerMapEvent.LOADED)
            }
        }
        onDispose {
            owner.lifecycle.removeObserver(lifecycle)
            mapView.removeOnDidFailLoadingMapListener(error)
            // Teardown runs pause, stop and destroy in that order, mirroring the lifecycle after
            // the observer has been removed.
            mapView.onPause()
            mapView.onStop()
            mapView.onDestroy()
        }
    }

    LaunchedEffect(mapView) {
        // This timer is not cancelled by LOADED. It emits TIMED_OUT ten seconds after the view
        // appears unless the composable leaves first.
        delay(10_000L)
        currentEvent(TrackerMapEvent.TIMED_OUT)
    }

    LaunchedEffect(loadedStyle, rows, focused) {
        val current = loadedStyle ?: return@LaunchedEffect
        val pins = TrackerCamera.pins(rows)
        val features = pins.map { pin ->
            val selected = pin.id == focused
            // For example, initial "A" while focused gives "pin-A-true". The bitmap is drawn only
            // the first time that name is missing from the style, and repeats reuse it.
            val icon = "pin-${pin.initial}-$selected"
            if (current.getImage(icon) == null) {
                current.addImage(
                    icon,
                    pinBitmap(context, pin.initial, selected, theme, density, badge),
                )
            }
            Feature.fromGeometry(Point.fromLngLat(pin.lon, pin.lat)).apply {
                addStringProperty(PIN_ID, pin.id)
                addStringProperty(PIN_ICON, icon)
                addNumberProperty(PIN_ORDER, if (selected) 1 else 0)
            }
        }
        // Replaces the whole collection each time. Empty rows produce an empty collection, which
        // clears every pin.
        current.getSourceAs<GeoJsonSource>(PIN_SOURCE)
            ?.setGeoJson(FeatureCollection.fromFeatures(features))
    }

    LaunchedEffect(map, loadedStyle, rows, focused) {
        val current = map ?: return@LaunchedEffect
        if (loadedStyle == null) return@LaunchedEffect
        // A null frame leaves the camera where it is.
        val frame = TrackerCamera.frame(focused, rows) ?: return@LaunchedEffect
        // Padding applies only when nothing is focused. For example, a hitMin of 48, s2 of 8 and
        // density 2.5 give (48+8)*2.5 = 140 px on each side.
        val edge = if (focused == null) {
            (theme.hitMin + theme.space.s2) * density
        } else {
            0.0
        }
        val bounds = LatLngBounds.from(frame.north, frame.east, frame.south, frame.west)
        val update = CameraUpdateFactory.newLatLngBounds(
            bounds,
            edge.roundToInt(),
        )
        // The first framing moves the camera instantly so the map does not open with an animation
        // from the default view; later framings animate over 600 ms.
        if (cameraApplied) {
            current.animateCamera(update, 600)
        } else {
            current.moveCamera(update)
        }
        cameraApplied = true
    }

    val shape = RoundedCornerShape(theme.radius.inner.dp)
    // The factory hands back the remembered view instead of building one. The height is six hit
    // targets, for example 48*6 = 288 dp.
    AndroidView(
        factory = { _: Context ->
            mapView
        },
        modifier = Modifier
            .fillMaxWidth()
            .height((theme.hitMin * 6).dp)
            .clip(shape)
            .border(1.dp, theme.line, shape)
            .semantics { contentDescription = "Locations" },
    )
}

/**
 * MapLibre is initialised before the view is created, and onCreate is called with no saved state.
 * Any Exception, or a LinkageError such as a missing native library, yields null. The touch
 * listener returns false, so the map still handles every event.
 */
private fun startMapView(context: Context): MapView? {
    return try {
        MapLibre.getInstance(context)
        MapView(context).apply {
            onCreate(null)
            // Keep scrolling parents from stealing map pan gestures.
            setOnTouchListener { view, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    view.parent?.requestDisallowInterceptTouchEvent(true)
                }
                false
            }
        }
    } catch (_: Exception) {
        null
    } catch (_: LinkageError) {
        null
    }
}

private fun pinBitmap(
    context: Context,
    initial: String,
    selected: Boolean,
    theme: ThemeColors,
    density: Float,
    style: TextStyle,
): Bitmap {
    // The bitmap is a square one hit target wide in pixels. The radius is inset by half the stroke
    // so the ring stays inside the bitmap. For example, 48*2 = 96 px, a selected stroke of 4, a
    // centre of 48 and a radius of 46.
    val size = (theme.hitMin * density).roundToInt()
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val stroke = (if (selected) 2f else 1f) * density
    val center = size / 2f
    val radius = center - stroke / 2f
    canvas.drawCircle(center, center, radius, Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = theme.raised.toArgb()
    })
    canvas.drawCircle(center, center, radius, Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.style = Paint.Style.STROKE
        strokeWidth = stroke
        color = if (selected) theme.accent.toArgb() else theme.line.toArgb()
    })
    val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = theme.text.toArgb()
        textAlign = Paint.Align.CENTER
        // The dp-based font size is multiplied by the user's font scale, so the pin letters follow
        // accessibility text settings.
        textSize = style.fontSize.value * density * context.resources.configuration.fontScale
        typeface = labelTypeface(context, style.fontWeight?.weight ?: FontWeight.SemiBold.weight)
    }
    // Ascent is negative, so this centres the glyph box vertically. For example, an ascent of -20
    // and a descent of 6 give a baseline of 48+7 = 55.
    val baseline = center - (text.fontMetrics.ascent + text.fontMetrics.descent) / 2f
    canvas.drawText(initial, center, baseline, text)
    return bitmap
}

/**
 * Falls back to the default typeface if the font resource fails to load. API 28 and later get the
 * exact weight, such as SemiBold at 600; older versions approximate it with bold.
 */
private fun labelTypeface(context: Context, weight: Int): Typeface {
    val base = runCatching {
        ResourcesCompat.getFont(context, R.font.figtree)
    }.getOrNull() ?: Typeface.DEFAULT
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        Typeface.create(base, weight, false)
    } else {
        Typeface.create(base, Typeface.BOLD)
    }
}
