/*
 * Lists purchase orders with a search field and a status filter. Both are held as remembered local
 * state and applied on every recomposition to state.purchasingOrders. The selected order lives in
 * the caller: tapping a card calls onSelectOrder, and the caller's state.selectedPurchasingOrder
 * decides what the detail card above the list shows. Closing the details calls onSelectOrder with
 * null. The search and filter only narrow the list below and never affect the detail card.
 */
package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pro.zaldetra.m1.data.OrderStatus
import pro.zaldetra.m1.data.PurchasingOrder
import pro.zaldetra.m1.ui.AppUiState

/**
 * The purchase orders, searched by supplier or number and filtered by the purchasing chips. Tapping
 * an order selects it, and the selected order shows its lines, total and remaining amount on top.
 */
@Composable
fun PurchasingScreen(state: AppUiState, onSelectOrder: (PurchasingOrder?) -> Unit) {
    // These values are kept with remember, so they survive recomposition but are reset when the
    // screen leaves composition.
    val searchQuery = remember { mutableStateOf("") }
    val selectedFilter = remember { mutableStateOf<OrderStatus?>(null) }
    val query = searchQuery.value
    // A blank query matches every order. Otherwise the query is matched case-insensitively against
    // supplier name or code, so "ab" matches supplier "Abdo" and code "PO-AB1". A null filter
    // accepts every status, and both conditions must hold.
    val orders = state.purchasingOrders.filter {
        (query.isBlank() || it.supplierName.contains(query, true) || it.code.contains(query, true)) &&
            (selectedFilter.value == null || it.status == selectedFilter.value)
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        contentPadding = PaddingValues(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item { SearchField(searchQuery) }
        // The filter item gets the same selectedFilter holder, so a status it sets narrows the
        // orders list on the next recomposition.
        item { PurchasingFilterItem(selectedFilter, state)(this) }
        // The detail card comes from state rather than from the filtered list, so a selected order
        // stays visible even when the search or filter hides it below. Its fixed key "selected"
        // must not collide with an order id.
        state.selectedPurchasingOrder?.let { order ->
            item(key = "selected") {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("${order.code} — ${order.supplierName}", fontWeight = FontWeight.Bold)
                        order.lines.forEach { line ->
                            Text("${line.itemName}: ${formatQty(line.quantity)} ${line.unit} • ${formatPounds(line.lineTotal)} ج.م")
                        }
                        HorizontalDivider()
                        Text("الإجمالي: ${formatPounds(order.totalAmount)} ج.م", fontWeight = FontWeight.Bold)
                        // The remaining amount is shown as the order carries it and is not
                        // computed from the lines here.
                        Text("المتبقي للمورد: ${formatPounds(order.remainingAmount)} ج.م")
                        // Passing null asks the caller to clear the selection, which removes this
                        // card.
                        TextButton(onClick = { onSelectOrder(null) }) { Text("إغلاق التفاصيل") }
                    }
                }
            }
        }
        // Orders are keyed by id, so ids must be unique within the filtered list. Tapping a card
        // passes the whole order up.
        items(orders, key = { it.id }) { order ->
            Card(Modifier.fillMaxWidth().clickable { onSelectOrder(order) }) {
                Row(
                    Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Column {
                        Text(order.supplierName, fontWeight = FontWeight.Bold)
                        Text(order.code, style = MaterialTheme.typography.labelSmall)
                        Text(order.status.label, style = MaterialTheme.typography.labelSmall)
                    }
                    Text("${formatPounds(order.totalAmount)} ج.م", fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/** A quantity without a trailing ".0" when it is whole: 2700.0 reads "2700", 2.5 reads "2.5". */
internal fun formatQty(v: Double): String = if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()
