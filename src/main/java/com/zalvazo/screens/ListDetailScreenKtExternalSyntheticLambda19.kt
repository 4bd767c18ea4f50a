/*
 * Captures one item's screen values in a function of composer and change flags, so the unchecked
 * item's row can be drawn later without passing them again.
 */
package com.zalvazo.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zalvazo.net.ListItem
import kotlinx.coroutines.CoroutineScope

/** Composable row content for a single list item, holding the screen values it needs. */
public final class ListDetailScreenKtExternalSyntheticLambda19(
    public val items: ListItemsViewModel,
    public val editable: Boolean,
    public val item: ListItem,
    public val scope: CoroutineScope,
    public val listState: State<*>,
    public val pendingRemoval: MutableState<*>,
    public val editedItem: MutableState<*>
) : Function2<Composer, Int, Any?> {

    /**
     * Passes each field in declared order, then composer and changed, to uncheckedItemRow and
     * returns its result; several fields share MutableState types, so a reordering would still
     * compile but feed the wrong state.
     */
    override fun invoke(composer: Composer, changed: Int): Any? {
        return uncheckedItemRow(items, editable, item, scope, listState, pendingRemoval, editedItem, composer, changed)
    }
}
