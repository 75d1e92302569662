/*
 * Small accessors read or set Compose MutableState values and forward a QuickParty's id, while
 * MethodPicker draws one FilterChip per payment method key and reports taps to its caller.
 */
package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pro.zaldetra.m1.data.QuickParty

// State and selection helpers for the party chooser, and the method picker row of filter chips.
private fun partyChooserLambda32(state: MutableState<String>): String = state.value

private fun partyChooserLambda35(state: MutableState<Boolean>): Boolean= state.value

/**
 * Setting state.value makes Compose recompose whatever read this state.
 */
private fun partyChooserLambda36(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun partyChooserLambda38(state: MutableState<String>): String = state.value

private fun partyChooserLambda41(state: MutableState<String>): String = state.value

private fun partyChooserLambda44(state: MutableState<String>): String = state.value

// Passes the picked party's id on to the callback.
private fun partyChooserLambda52(
    onPick: (String) -> Unit,
    p: QuickParty
)=onPick(p.id)

/**
 * MethodPicker keeps no state, so a tapped chip shows as selected only after the caller passes
 * that key back as selected.
 */
@Composable
internal fun MethodPicker(selected: String, onSelect: (String) -> Unit) {
    // The first of each pair goes to onSelect and is compared with selected. The second is the
    // chip's label. A selected value that matches no key leaves every chip unselected.
    val items = listOf("cash" to "نقدي", "bank_transfer" to "تحويل", "cheque" to "شيك")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items.forEach { (k, label) ->
            FilterChip(
                selected = selected == k,
                onClick = { onSelect(k) },
                label = { Text(label) },
                modifier = Modifier.heightIn(min = 48.dp)
            )
        }
    }
}
