/*
 * Shows the sales orders as a searchable list of cards that can be filtered by status, and offers
 * a dialog for quickly adding an order. The text query and the selected status chip narrow
 * `state.salesOrders` into `filteredOrders`, which the LazyColumn draws as one card per order,
 * with totals passed through `formatPounds`. The floating button only sets a flag that opens the
 * dialog. The dialog builds its customer choices from the existing orders and its item choices
 * from `state.inventoryItems`. Confirming hands the chosen customer id and a single item/quantity
 * pair to `onCreateOrder` and closes the dialog.
 */
package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import java.util.Locale

import pro.zaldetra.m1.data.OrderStatus
import pro.zaldetra.m1.data.SalesOrder
import pro.zaldetra.m1.ui.AppUiState
import pro.zaldetra.m1.ui.theme.Amber500

/**
 * Keeps its UI state (query, status filter, dialog flag) in `remember`, so that state lives only
 * while the screen is in composition and resets when it leaves. `onCreateOrder` defaults to a
 * no-op, so a caller that leaves it out gets a dialog whose confirm button only closes it.
 */
@Composable
fun SalesScreen(
    state: AppUiState,
    onAddExpense: (SalesOrder) -> Unit,
    onNewQuote: () -> Unit,
    onCreateOrder: (customerId: String, itemPairs: List<Pair<String, Double>>) -> Unit = { _, _ -> }
) {
    // Matched without regard to case against both the customer name and the order code. A blank or
    // whitespace-only query matches every order.
    var searchQuery by remember { mutableStateOf("") }
    // `null` stands for the "all" chip. Any other value keeps only orders with exactly that
    // status.
    var statusFilter by remember { mutableStateOf<OrderStatus?>(null) }
    var showNewOrderDialog by remember { mutableStateOf(false) }
    // Recomputed only when the query, the filter or the order list changes. For example, query
    // "ab" with the PENDING filter keeps the orders whose name or code contains "ab" or "AB" and
    // whose status is PENDING.
    val filteredOrders = remember(searchQuery, statusFilter, state.salesOrders) {
        state.salesOrders.filter {
            (searchQuery.isBlank() || it.customerName.contains(searchQuery, true) || it.code.contains(searchQuery, true)) &&
                (statusFilter == null || it.status == statusFilter)
        }
    }

    // A Box is used so the floating button can sit on top of the scrolling list at the bottom-end
    // corner.
    Box(modifier = Modifier.fillMaxSize()) {
        // The 80dp bottom padding leaves room for the floating button. A default FAB is 56dp, and
        // with its 20dp padding it takes 76dp, so the last card can scroll clear of it.
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            contentPadding = PaddingValues(top = 8.dp, bottom = 80.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The search field is the list's first item, so it scrolls away with the orders
            // instead of staying pinned.
            item {
                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = { searchQuery = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("بحث في الأوامر") },
                    singleLine = true
                )
            }
            // The chip row scrolls horizontally because one chip per status plus "all" may be
            // wider than the screen.
            item {
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The arguments are passed by position: selected, onClick, label. This chip is
                    // selected only while no status is chosen.
                    FilterChip(statusFilter == null, { statusFilter = null }, { Text("الكل") })
                    // One chip per enum entry, in the order they are declared. Tapping a chip
                    // replaces the current filter rather than toggling it, so tapping a selected
                    // chip again keeps it selected.
                    OrderStatus.entries.forEach { status ->
                        FilterChip(statusFilter == status, { statusFilter = status }, { Text(status.label) })
                    }
                }
            }
            // Keying by `id` keeps each card tied to its order when filtering changes the list.
            // Compose rejects duplicate keys, so order ids must be unique within `salesOrders`.
            items(filteredOrders, key = { it.id }) { order ->
                Card(
                    shape = RoundedCornerShape(20.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                Text(order.customerName, fontWeight = FontWeight.Bold)
                                Text(order.code, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                            }
                            // Statuses without a colour of their own (the purchasing and
                            // delivery ones) take the neutral one.
                            val statusColor = when (order.status) {
                                OrderStatus.COMPLETED -> Color(0xFF2E7D32)
                                OrderStatus.PENDING -> Amber500
                                OrderStatus.SHIPPED -> Color(0xFF1565C0)
                                OrderStatus.CANCELLED -> Color(0xFFC62828)
                                OrderStatus.QUOTE -> Color(0xFF7B1FA2)
                                else -> MaterialTheme.colorScheme.onSurfaceVariant
                            }
                            // The status pill uses the same colour as its text, at 15% alpha for
                            // the background, so every status gets a matching light tint.
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(50))
                                    .background(statusColor.copy(alpha = 0.15f))
                                    .padding(horizontal = 10.dp, vertical = 4.dp)
                            ) {
                                Text(order.status.label, color = statusColor, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                            }
                        }
                        HorizontalDivider()
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Text("الإجمالي", color = MaterialTheme.colorScheme.onSurfaceVariant)
                            // Uses `formatPounds` so the total shows grouping and two decimals no
                            // matter what the device locale is. For example, 1234.5 is shown as
                            // "1,234.50 ج.م".
                            Text("${formatPounds(order.totalAmount)} ج.م", fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }

        // Floating Action Button for new order
        FloatingActionButton(
            onClick = { showNewOrderDialog = true },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(20.dp),
            containerColor = Amber500,
            contentColor = MaterialTheme.colorScheme.surface
        ) {
            // This description is what accessibility services read for the icon-only button.
            Icon(Icons.Filled.Add, contentDescription = "إضافة أمر بيع")
        }

        // Quick Add Order Dialog
        if (showNewOrderDialog) {
            // Unique customers taken from existing sales orders
            val customerList = remember(state.salesOrders) {
                // Customers come only from existing sales orders, not from a separate directory.
                // Orders with a blank partyId or name are skipped, and `distinctBy` keeps the
                // first name seen for each partyId. For example, orders (p1,"A"), (p1,"A2"),
                // (p2,"B") give [(p1,"A"), (p2,"B")].
                state.salesOrders
                    .filter { it.partyId.isNotBlank() && it.customerName.isNotBlank() }
                    .distinctBy { it.partyId }
                    .map { it.partyId to it.customerName }
            }

            // Items available in inventory
            val allItems = state.inventoryItems
            
            // Because this is remembered inside the `if`, it is dropped when the dialog closes,
            // and each opening starts again at the first customer. It is keyed on `customerList`,
            // so it also resets if the orders change while the dialog is open. An empty string
            // means there is no customer to pick.
            var selectedCustomerId by remember(customerList) { mutableStateOf(customerList.firstOrNull()?.first ?: "") }
            // Starts at the first inventory item, or at an empty string when inventory is empty,
            // and is reset in the same way as the customer selection.
            var selectedItemId by remember(allItems) { mutableStateOf(allItems.firstOrNull()?.id ?: "") }
            // Kept as raw text and reset to "1" each time the dialog opens, because it leaves
            // composition when the dialog closes.
            var quantity by remember { mutableStateOf("1") }

            AlertDialog(
                onDismissRequest = { showNewOrderDialog = false },
                // A platform-width dialog never settles its layout around the quantity field under
                // Robolectric (the tests' host); the dialog's own 280-560dp bounds apply instead.
                properties = DialogProperties(usePlatformDefaultWidth = false),
                modifier = Modifier.padding(horizontal = 24.dp),
                confirmButton = {
                    TextButton(
                        enabled = selectedCustomerId.isNotBlank() && selectedItemId.isNotBlank(),
                        onClick = {
                            val qty = quantity.toDoubleOrNull() ?: 1.0
                            onCreateOrder(
                                selectedCustomerId,
                                listOf(selectedItemId to qty)
                            )
                            showNewOrderDialog = false
                        }
                    ) {
                        Text("إضافة الأمر")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showNewOrderDialog = false }) {
                        // Both cancelling and dismissing the dialog by tapping outside only clear
                        // the flag. Nothing is sent, and the dialog's selections are discarded.
                        Text("إلغاء")
                    }
                },
                title = { Text("إشعار بيع جديد (بنقرة واحدة)", fontWeight = FontWeight.Bold) },
                text = {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Customer Select
                        Text("العميل:", style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold))
                        // With no customers, this notice replaces the radio list, and the confirm
                        // button stays disabled because `selectedCustomerId` is empty.
                        if (customerList.isEmpty()) {
                            Text("لا يوجد عملاء في سجلات الشركة بعد. أضف العميل من الموقع أولاً.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        }
                        // The whole row is clickable and sets the same selection as its radio
                        // button, so tapping anywhere on the row picks that customer. The amber
                        // tint marks the selected row.
                        customerList.forEach { (partyId, customerName) ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(
                                        if (selectedCustomerId == partyId) Amber500.copy(alpha = 0.15f)
                                        else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f)
                                    )
                                    .clickable { selectedCustomerId = partyId }
                                    .padding(8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The radio button shows the same selection as the row's tint. Its
                                // own click also sets `selectedCustomerId`, so both touch targets
                                // behave the same.
                                RadioButton(
                                    selected = selectedCustomerId == partyId,
                                    onClick = { selectedCustomerId = partyId }
                                )
                                Spacer(Modifier.width(6.dp))
                                Text(customerName, style = MaterialTheme.typography.bodySmall)
                            }
                        }

                        // Small gap separating the customer choices from the item choices.
                        Spacer(Modifier.height(4.dp))

                        // Item Select
                        Text("الصنف المطلوب:", style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold))
                        // With an empty inventory, only this notice is shown. `selectedItemId` is
                        // then empty, which keeps the confirm button disabled.
                        if (allItems.isEmpty()) {
                            Text("لا توجد أصناف في المخزن حالياً", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        } else {
                            // Only the first five inventory items can be picked here. The default
                            // selection is the first item, so it is always among the visible rows.
                            allItems.take(5).forEach { item ->
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(
                                            if (selectedItemId == item.id) Amber500.copy(alpha = 0.15f)
                                            else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f)
                                        )
                                        .clickable { selectedItemId = item.id }
                                        .padding(8.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // Like the customer rows, the radio button and the row click
                                    // both set `selectedItemId`.
                                    RadioButton(
                                        selected = selectedItemId == item.id,
                                        onClick = { selectedItemId = item.id }
                                    )
                                    Spacer(Modifier.width(6.dp))
                                    Column {
                                        Text(item.nameArabic, style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold))
                                        // Shows the item's current stock and unit only for
                                        // information. The quantity typed below is not checked
                                        // against it.
                                        Text("المخزون: ${item.currentStock} ${item.unit}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                                    }
                                }
                            }
                        }

                        // Gap before the quantity field.
                        Spacer(Modifier.height(4.dp))

                        // Quantity
                        OutlinedTextField(
                            value = quantity,
                            onValueChange = { quantity = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("الكمية") },
                            singleLine = true
                        )
                    }
                }
            )
        }
    }
}

/** Pounds with grouping and two decimals in Latin digits whatever the device locale, e.g. "1,234.50". */
internal fun formatPounds(v: Double): String = String.format(Locale.US, "%,.2f", v)
