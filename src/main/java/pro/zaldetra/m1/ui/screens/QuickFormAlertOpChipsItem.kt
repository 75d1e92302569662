package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

private class QuickFormAlertOpChipsItem(
    private val alertOp: MutableState<String>,
) {
    @Composable 
    fun LazyItemScope.Content() {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The stored value is "acknowledge", not the "Ack" label, so readers of alertOp must
            // match the stored strings. Any other value leaves both chips unselected. Re-clicking
            // never clears the choice.
            FilterChip(selected = alertOp.value == "acknowledge", onClick = { alertOp.value = "acknowledge" }, label = { Text("Ack") })
            FilterChip(selected = alertOp.value == "close", onClick = { alertOp.value = "close" }, label = { Text("Close") })
        }
    }
}
