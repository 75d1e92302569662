package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * SO basis selector of the Quick form: two filter chips choosing between
 * "input_weight" and "run_hours".
 */
@Composable
internal fun QuickFormSoBasisRow(soBasis: MutableState<String>) {
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Selection compares against exact literals, so any other value, including an empty
        // string, leaves both chips unselected. Clicking the selected chip writes the same value
        // again, so it never deselects.
        FilterChip(
            selected = soBasis.value == "input_weight",
            onClick  = { soBasis.value = "input_weight" },
            label    = { Text("SO: Weight") },
        )
        // The chips stay mutually exclusive only because both write the same state.
        FilterChip(
            selected = soBasis.value == "run_hours",
            onClick  = { soBasis.value = "run_hours" },
            label    = { Text("SO: Run-hours") },
        )
    }
}
