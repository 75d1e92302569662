/*
 * Lays out a full-width row of four filter chips that all read and write one shared nullable
 * OrderStatus, where null means no filter. The selection lives only in the passed-in state, so the
 * row keeps nothing itself. As a LazyItemScope extension, it can only be called inside a lazy list
 * item.
 */
package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pro.zaldetra.m1.data.OrderStatus
import pro.zaldetra.m1.ui.AppUiState

@Composable
internal fun LazyItemScope.FilterChipRow(selectedFilter: MutableState<OrderStatus?>, state: AppUiState) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        // This chip is selected exactly when no status is chosen. Tapping it always sets null,
        // even when it is already selected, so it cannot be toggled off. The === checks act like
        // == here because enum constants are single instances.
        FilterChip(
            selected = selectedFilter.value === null,
            onClick = { selectedFilter.value = null },
            label = { FilterChipLabel(state) }
        )
        // Tapping an already selected status chip clears the filter.
        FilterChip(
            selected = selectedFilter.value === OrderStatus.DELIVERED,
            onClick = {
                selectedFilter.value =
                    if (selectedFilter.value === OrderStatus.DELIVERED) null else OrderStatus.DELIVERED
            },
            label = { Text("Delivered") }
        )
        // This chip uses the same toggle as Delivered. With APPROVED selected, tapping Approved
        // sets null, while tapping Invoiced switches straight to INVOICED without passing through
        // null.
        FilterChip(
            selected = selectedFilter.value === OrderStatus.APPROVED,
            onClick = {
                selectedFilter.value =
                    if (selectedFilter.value === OrderStatus.APPROVED) null else OrderStatus.APPROVED
            },
            label = { Text("Approved") }
        )
        FilterChip(
            selected = selectedFilter.value === OrderStatus.INVOICED,
            onClick = {
                selectedFilter.value =
                    if (selectedFilter.value === OrderStatus.INVOICED) null else OrderStatus.INVOICED
            },
            label = { Text("Invoiced") }
        )
    }
}

// The "all" chip counts the delivery notes that the row filters.
@Composable
private fun FilterChipLabel(state: AppUiState) {
    // The count is the full size of deliveryNotes and is not narrowed by the chosen status, so it
    // stays the same as the chips change.
    Text("الكل (${state.deliveryNotes.size})")
}
