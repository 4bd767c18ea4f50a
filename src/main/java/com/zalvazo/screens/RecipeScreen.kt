/*
 * Shows one recipe, loaded through a view model, as a spinner, the recipe body or a note panel,
 * chosen by the current load state. RecipeScreen keeps the view model, collects its state and
 * starts the load. RecipeContent then draws the head, ingredients, steps, source and books in that
 * order. It takes the list splitting and source text from RecipeLayout, and Quiet fills any
 * section that is empty.
 */
package com.zalvazo.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp

import com.zalvazo.components.EmptyState
import com.zalvazo.components.NotePanel
import com.zalvazo.components.ScreenView
import com.zalvazo.components.SectionLabel
import com.zalvazo.net.Recipe
import com.zalvazo.net.RecipeBookRef
import com.zalvazo.net.RecipeBooksApi
import com.zalvazo.net.RecipeLayout
import com.zalvazo.theme.LocalTheme
import com.zalvazo.theme.TypeStep
import com.zalvazo.theme.typeStyle

/**
 * One recipe: its head, ingredients, steps, source and the books it is in.
 * [RecipeLayout] splits the ingredients and steps; this screen draws.
 */
@Composable
fun RecipeScreen(api: RecipeBooksApi, householdId: String, recipeId: String, title: String,onBack: () -> Unit) {
    val c = LocalTheme.current
    // The view model is rebuilt only when api or recipeId changes, so recompositions keep the same
    // instance and its state.
    val vm = remember(api, recipeId) { RecipeViewModel(api, householdId, recipeId) }
    val state by vm.state.collectAsState()
    // Keyed on vm, the load runs once per view model; a new recipeId makes a new view model and so
    // starts a fresh load.
    LaunchedEffect(vm) { vm.load() }

    ScreenView {
        TextButton(onClick = onBack) { Text("Back") }
        when (val s = state) {
            // The title passed in stands as the heading while loading, before any Recipe exists to
            // supply one.
            RecipeState.Loading -> {
                Text(title, color = c.text, style = typeStyle(TypeStep.DISPLAY_SM))
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = c.accent)
                }
            }
            is RecipeState.Populated -> RecipeContent(s.recipe)
            RecipeState.Missing -> NotePanel(title, "This recipe is no longer here.")
            RecipeState.Refused -> NotePanel(title, "This household has not given your seat its lists.")
            RecipeState.Unavailable -> NotePanel(
                "The server has no threads yet",
                "The server has no route for threads yet.",
            )
            is RecipeState.Error -> EmptyState("That did not load.", s.message)
        }
    }
}

@Composable
private fun RecipeContent(recipe: Recipe) {
    val c = LocalTheme.current
    val uriHandler = LocalUriHandler.current

    // Head
    Column(
        verticalArrangement = Arrangement.spacedBy(c.space.s1.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(recipe.title, color = c.text, style = typeStyle(TypeStep.DISPLAY_SM))
        // Shown only when the trimmed serving note has text.
        recipe.serves?.trim()?.takeIf { it.isNotEmpty() }?.let { serves ->
            Text("Serves {serves}".replace("{serves}", serves), color = c.text2, style = typeStyle(TypeStep.CAPTION))
        }
    }

    // Ingredients
    SectionLabel("Ingredients")
    // RecipeLayout returns the ingredients as ready display strings; an empty result shows the
    // quiet line instead of an empty column.
    val ingredients = RecipeLayout.ingredients(recipe.ingredients)
    if (ingredients.isEmpty()) {
        Quiet("No ingredients were written down.")
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(c.space.s1.dp)) {
            for (item in ingredients) Text(item, color = c.text, style = typeStyle(TypeStep.BODY))
        }
    }

    // Steps
    SectionLabel("Steps")
    val steps = RecipeLayout.steps(recipe.steps)
    if (steps.isEmpty()) {
        Quiet("No steps were written down.")
    } else {
        // Steps use the wider s2 gap, while ingredients use s1.
        Column(verticalArrangement = Arrangement.spacedBy(c.space.s2.dp)) {
            for (step in steps) Text(step, color = c.text, style = typeStyle(TypeStep.BODY))
        }
    }

    // Source
    RecipeLayout.sourceLine(recipe)?.let { line ->
        Text(line, color = c.text2, style = typeStyle(TypeStep.BODY_SM))
    }
    // The link button appears only when sourceLink returns non-null, independent of whether
    // sourceLine produced text above.
    RecipeLayout.sourceLink(recipe)?.let { link ->
        // A failure to open the link is swallowed.
        val open: () -> Unit = remember(uriHandler, link) { { runCatching { uriHandler.openUri(link) }; Unit } }
        QuietButton("Open the recipe page", onClick = open)
    }

    // Books
    SectionLabel("In these books")
    // Null books are treated as none. Otherwise the titles are joined, so books titled Soups and
    // Weeknights render as "Soups, Weeknights".
    val books: List<RecipeBookRef> = recipe.books.orEmpty()
    if (books.isEmpty()) {
        Quiet("Not in any book.")
    } else {
        Text(
            books.joinToString(", ") { it.title },
            color = c.text,
            style = typeStyle(TypeStep.BODY),
        )
    }
}

/** The quiet line that stands in for a section that has nothing in it. */
@Composable
private fun Quiet(text: String) {
    // The empty-section note uses the faintest text colour, text3, and the small body style, so it
    // reads as weaker than real content.
    Text(text, color = LocalTheme.current.text3, style = typeStyle(TypeStep.BODY_SM))
}
