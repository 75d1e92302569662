/*
 * Builds the quick home screen as one lazy vertical list from QuickData, adding each section only
 * when its data is present and non-empty, in a fixed order: header, strip, setup, needed items,
 * pulse, actions, recent documents, completion. A remembered boolean chooses between all actions
 * and the first six. Small helpers read and write the query and show-all states.
 */
package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pro.zaldetra.m1.data.QuickData

private fun quickScreenQuery(state: MutableState<String>): String {
    return state.value
}

// Clears the query, then runs both callbacks in order.
private fun quickScreenClearAndNotify(onClear: () -> Unit, onDone: () -> Unit, state: MutableState<String>) {
    quickScreenSetQuery(state, "")
    onClear()
    onDone()
}

@Composable
private fun QuickHome(data: QuickData, onQueryChange: (String) -> Unit, onDismiss: () -> Unit) {
    // remember keeps the toggle across recompositions, starting collapsed, and resets it when
    // QuickHome leaves composition.
    val showAll: MutableState<Boolean> = remember { mutableStateOf(false) }
    // Only the first six actions are shown until the user expands the list.
    val visibleActions = if (quickHomeShowAll(showAll)) data.actions else data.actions.take(6)
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { QuickHeader(data) }
        data.home?.strip?.let { strip ->
            item { QuickStripCard(strip, data) }
        }
        // All three must hold: home present, isEmptyCompany true, and at least one setup step.
        if (data.home != null && data.home.isEmptyCompany && data.home.setupSteps.isNotEmpty()) {
            item { QuickSetupCard(data) }
        }
        // takeIf turns an empty list into null, so neither the header nor any rows are added.
        data.home?.neededNow?.takeIf { it.isNotEmpty() }?.let { neededNow ->
            item { QuickNeededHeader(neededNow) }
            items(neededNow) { needed -> QuickNeededRow(needed, onQueryChange) }
        }
        // The pulse card is only shown when there is no strip.
        if (data.home?.strip == null) {
            data.pulse?.let { pulse ->
                item { QuickPulseCard(pulse) }
            }
        }
        item {
            // The header gets the current flag and a setter, so changing it recomputes
            // visibleActions on the next recomposition.
            QuickActionsHeader(data, quickHomeShowAll(showAll)) { setQuickHomeShowAll(showAll, it) }
        }
        items(visibleActions) { action -> QuickActionRow(action, onDismiss, onQueryChange) }
        // Same rule as above: an empty recent list adds no header.
        data.home?.myRecentDocuments?.takeIf { it.isNotEmpty() }?.let { myRecentDocuments ->
            item { QuickRecentHeader() }
            items(myRecentDocuments) { document -> QuickRecentRow(document) }
        }
        data.completion?.let { completion ->
            item { QuickCompletionCard(completion, onQueryChange) }
        }
    }
}

private fun quickHomeShowAll(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setQuickHomeShowAll(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
