/*
 * Renders a single-choice status filter for purchase orders as a row of chips, writing the choice
 * into a MutableState held by the caller, so composables reading that state recompose after a tap.
 * Null in that state means no filter. The first chip always sets null, while each status chip
 * toggles between its own status and null. Labels come from small private composables, and only
 * the first one reads AppUiState.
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

// Row of order status filter chips; tapping an already selected status chip clears the filter.
internal class PurchasingFilterItem(private val selectedFilter: MutableState<OrderStatus?>, private val state: AppUiState) {
    /**
     * Being an operator, invoke lets a caller write PurchasingFilterItem(filter, state)(this)
     * inside a lazy list item.
     */
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Only this chip is highlighted while the state is null; a status other than the
                // three shown leaves no chip highlighted.
                FilterChip(
                    selected = selectedFilter.value == null,
                    onClick = { selectedFilter.value = null },
                    label = { allFilterLabel(state) }
                )
                FilterChip(
                    selected = selectedFilter.value == OrderStatus.PARTIALLY_PAID,
                    onClick = { selectedFilter.value = if (selectedFilter.value == OrderStatus.PARTIALLY_PAID) null else OrderStatus.PARTIALLY_PAID },
                    label = { partiallyPaidFilterLabel() }
                )
                FilterChip(
                    selected = selectedFilter.value == OrderStatus.APPROVED,
                    onClick = { selectedFilter.value = if (selectedFilter.value == OrderStatus.APPROVED) null else OrderStatus.APPROVED },
                    label = { approvedFilterLabel() }
                )
                FilterChip(
                    selected = selectedFilter.value == OrderStatus.COMPARISON,
                    onClick = { selectedFilter.value = if (selectedFilter.value == OrderStatus.COMPARISON) null else OrderStatus.COMPARISON },
                    label = { comparisonFilterLabel() }
                )
            }
        }}

// The "all" chip counts the purchase orders that the row filters.
@Composable
private fun allFilterLabel(state: AppUiState) {
    // The count is the full size of purchasingOrders and stays the same whichever status chip is
    // selected.
    Text("الكل (${state.purchasingOrders.size})")
}

@Composable
private fun partiallyPaidFilterLabel() {
    // Each status chip shows that enum constant's label text as it is.
    Text(OrderStatus.PARTIALLY_PAID.label)
}

@Composable
private fun approvedFilterLabel() {
    Text(OrderStatus.APPROVED.label)
}

@Composable
private fun comparisonFilterLabel() {
    Text(OrderStatus.COMPARISON.label)
}
