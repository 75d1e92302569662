/*
 * Renders a filter chip with a priority icon that selects the urgent filter by writing "URGENT"
 * into a shared string state.
 */
package pro.zaldetra.m1.ui.sheets

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PriorityHigh
import androidx.compose.material3.Icon
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class UrgentFilterChipItem(
    private val selectedFilter: MutableState<String>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Selection is an exact string comparison with the shared state; unlike the approvals
        // chip, its label carries no count and takes no notification list.
        FilterChip(
            selected = selectedFilter.value == "URGENT",
            onClick = { selectedFilter.value = "URGENT" },
            label = { Text("عاجل") },
            leadingIcon = { Icon(Icons.Filled.PriorityHigh, contentDescription = null, modifier = Modifier.size(18.dp)) }
        )
    }
}
