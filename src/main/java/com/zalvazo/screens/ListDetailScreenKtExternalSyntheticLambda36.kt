/*
 * Captures twenty-two screen values, from theme colors and the list to the API, coroutine scope,
 * removal callback, read-only states and mutable dialog, menu and text states, in a function of
 * composer and change flags. Calling it draws the list detail body with those same captured values
 * each time.
 */
package com.zalvazo.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zalvazo.net.AggregateList
import com.zalvazo.net.ListsApi
import com.zalvazo.theme.ThemeColors
import kotlinx.coroutines.CoroutineScope

/** Composable body of the list detail screen, holding the screen values it needs. */
public final class ListDetailScreenKtExternalSyntheticLambda36(
    public val colors: ThemeColors,
    public val list: AggregateList,
    public val items: ListItemsViewModel,
    public val scope: CoroutineScope,
    public val listName: String,
    public val onRemoved: (() -> Unit)?,
    public val api: ListsApi,
    public val itemsState: State<*>,
    public val newItemText: MutableState<*>,
    public val loadingState: State<*>,
    public val showRenameDialog: MutableState<*>,
    public val errorState: State<*>,
    public val editable: Boolean,
    public val checkedItemsState: State<*>,
    public val showRemoveDialog: MutableState<*>,
    public val showClearDialog: MutableState<*>,
    public val renameText: MutableState<*>,
    public val pendingItem: MutableState<*>,
    public val showChecked: MutableState<*>,
    public val menuExpanded: MutableState<*>,
    public val titleState: State<*>,
    public val ownerState: State<*>
) : Function2<Composer, Int, Any?> {

    /**
     * Forwards all twenty-two fields positionally, then composer and changed, to listDetailContent
     * and returns its result; many parameters share State or MutableState types, so the argument
     * order must stay aligned with that function's parameters, which the compiler cannot check.
     */
    override fun invoke(composer: Composer, changed: Int): Any? {
        return listDetailContent(colors, list, items, scope, listName, onRemoved, api, itemsState, newItemText, loadingState, showRenameDialog, errorState, editable, checkedItemsState, showRemoveDialog, showClearDialog, renameText, pendingItem, showChecked, menuExpanded, titleState, ownerState, composer, changed)
    }
}
