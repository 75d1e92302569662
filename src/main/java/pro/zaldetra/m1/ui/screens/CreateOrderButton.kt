/*
 * Renders the Create button of the new-order dialog. It is enabled only when a customer, an item
 * and a positive quantity are all set. On click it passes a single item line to the callback and
 * closes the dialog by clearing the shared dialog flag.
 */
package pro.zaldetra.m1.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import pro.zaldetra.m1.ui.theme.Amber500

@Composable
internal fun CreateOrderButton(
    onCreateOrderWithSelection: (customerName: String, items: List<Pair<String, Double>>) -> Unit,
    selectedItemId: MutableState<String>,
    selectedCustomer: MutableState<String>,
    quantityText: MutableState<String>,
    showNewOrderDialog: MutableState<Boolean>
) {
    val customer = selectedCustomer.value
    // An unparsable quantity counts as 0.0, so "abc" or "0" keeps the button disabled, while "2.5"
    // enables it.
    val canCreate =
        !customer.isBlank() && !selectedItemId.value.isBlank() && ((quantityText.value.toDoubleOrNull() ?: 0.0) > 0.0)
    Button(onClick = {
        val qty: Double = quantityText.value.toDoubleOrNull() ?: 1.0
        onCreateOrderWithSelection(customer, listOf(selectedItemId.value to qty))
        showNewOrderDialog.value = false
    }, enabled = canCreate, colors = ButtonDefaults.buttonColors(
        containerColor = Amber500
    ), content = { Text("Create") })
}
