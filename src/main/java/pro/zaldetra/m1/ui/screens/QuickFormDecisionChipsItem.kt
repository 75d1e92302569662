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

private class QuickFormDecisionChipsItem(
    private val qcDecision: MutableState<String>,
) {
    @Composable 
    fun LazyItemScope.Content() {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The state holds "pass" or "reject". Any other value, such as an empty string, leaves
            // both chips unselected. Clicking the selected chip just writes the same value again,
            // so it never clears.
            FilterChip(selected = qcDecision.value == "pass", onClick = { qcDecision.value = "pass" }, label = { Text("Pass") })
            FilterChip(selected = qcDecision.value == "reject", onClick = { qcDecision.value = "reject" }, label = { Text("Reject") })
        }
    }
}
