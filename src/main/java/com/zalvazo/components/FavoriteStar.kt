package com.zalvazo.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import com.zalvazo.net.AggregateList
import com.zalvazo.net.ListsApi
import com.zalvazo.theme.LocalTheme
import kotlinx.coroutines.launch

/**
 * Accessibility label for the favorites toggle: the action it will perform on
 * activation.
 */
internal fun favoriteStarLabel(on: Boolean): String =
    if (on) "Remove from favorites" else "Add to favorites"

/**
 * The favorites toggle: a star drawn in the accent color, filled with it,
 * when on.
 */
@Composable
fun FavoriteStar(on: Boolean, onClick: () -> Unit) {
    val t = LocalTheme.current
    // The tap target is at least the theme's hitMin, read as Dp, whatever the glyph size.
    Box(
        Modifier
            .size(Dp(t.hitMin.toFloat()))
            // Role is passed into `clickable` rather than set separately.
            .clickable(
                role = Role.Button,
                onClick = onClick,
            )
            // The label describes what tapping will do; `selected` exposes the
            // current state.
            .semantics(mergeDescendants = false) {
                contentDescription = favoriteStarLabel(on)
                selected = on
            },
        contentAlignment = Alignment.Center,
    ) {
        // Off draws a text3 star with no fill; on uses accent for both.
        GlyphIcon(
            Glyph.STAR,
            tint = if (on) t.accent else t.text3,
            fill = if (on) t.accent else null,
        )
    }
}

/**
 * The shared favorites toggle: keeps an optimistic favorite state for [list]
 * and reports each confirmed new value through [onChange].
 */
@Composable
fun FavoriteToggle(
    list: AggregateList,
    api: ListsApi,
    favorite: Boolean = list.favorite,
    onChange: ((Boolean) -> Unit)? = null,
) {
    // Keyed on the delegate's inputs so a different api/list never reuses a
    // stale delegate.
    val favoriteState = remember(list.householdId, api, list.id) {
        // The initial favorite only seeds a new delegate; later values reach it through adopt,
        // because remember ignores the argument after creation.
        FavoriteToggleState(api, list.householdId, list.id, favorite)
    }
    // Hand each new incoming `favorite` value to the delegate to adopt.
    LaunchedEffect(favorite) { favoriteState.adopt(favorite) }
    // Launched toggles are cancelled when this composable leaves the composition.
    val scope = rememberCoroutineScope()
    // onChange runs only when toggle returns a value; a null result reports nothing.
    FavoriteStar(
        on = favoriteState.on,
        onClick = {
            scope.launch { favoriteState.toggle()?.let { onChange?.invoke(it) } }
        },
    )
}
