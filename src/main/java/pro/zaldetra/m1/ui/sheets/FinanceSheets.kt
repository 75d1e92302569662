/*
 * Shows what suppliers are owed and takes a cash expense voucher. SupplierPaymentSheet only reads
 * AppUiState.supplierPayments and has a single close button. DirectExpenseSheet keeps its typed
 * text and error message in remembered state, checks them on save, and hands a whole minor-unit
 * amount and a trimmed description to onSave. Neither one closes itself, so closing after a save
 * is left to the caller.
 */
package pro.zaldetra.m1.ui.sheets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pro.zaldetra.m1.ui.AppUiState
import pro.zaldetra.m1.ui.screens.egp
import pro.zaldetra.m1.ui.theme.Rose600

/** What is owed to each supplier, split between oils and the other products (showSupplierPaymentSheet). */
@Composable
fun SupplierPaymentSheet(state: AppUiState, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("إغلاق") } },
        title = { Text("تقسيم مدفوعات الموردين") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The empty-state line is added alongside the total, not in place of it; the total
                // still draws, with a sum of zero.
                if (state.supplierPayments.isEmpty()) Text("لا توجد مستحقات للموردين")
                state.supplierPayments.forEach { line ->
                    Column {
                        Text("${line.partyName}: ${egp(line.owedMinor)} ج.م", fontWeight = FontWeight.Bold)
                        Text(
                            "زيوت ${egp(line.oilsMinor)} • منتجات أخرى ${egp(line.otherMinor)}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // The total is summed here from owedMinor across all lines rather than read from
                // the state, so it always matches the lines listed above.
                Text("الإجمالي: ${egp(state.supplierPayments.sumOf { it.owedMinor })} ج.م", fontWeight = FontWeight.Bold)
            }
        },
    )
}

/**
 * A cash expense voucher (showDirectExpenseSheet): amount in pounds and what it was for. It is drawn
 * as a card over the tab rather than in a dialog window, so its fields share the activity's window.
 */
@Composable
fun DirectExpenseSheet(onDismiss: () -> Unit, onSave: (amountMinor: Long, description: String) -> Unit) {
    // The fields keep the raw typed text; nothing is parsed until the save button is pressed.
    var amount by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    ElevatedCard(Modifier.fillMaxWidth().padding(16.dp)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("سند مصروف مباشر", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            OutlinedTextField(amount, { amount = it }, label = { Text("المبلغ (ج.م)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(description, { description = it }, label = { Text("البيان") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            error?.let { Text(it, color = Rose600) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Commas are stripped and the pound value is rounded to the nearest minor unit:
                // 1,250.50 becomes 125050, while 0.004 rounds to 0 and is refused as not positive.
                Button(onClick = {
                    val minor = amount.replace(",", "").toDoubleOrNull()?.let { Math.round(it * 100) }
                    when {
                        // The checks run in order and only one message is kept, so a bad amount is
                        // reported before a blank description.
                        minor == null || minor <= 0 -> error = "أدخل مبلغاً صحيحاً"
                        description.isBlank() -> error = "أدخل بيان المصروف"
                        else -> onSave(minor, description.trim())
                    }
                }) { Text("حفظ السند") }
                // Cancel only calls onDismiss. The typed text lives in this composable's
                // remembered state and is lost once the caller removes it.
                TextButton(onClick = onDismiss) { Text("إلغاء") }
            }
        }
    }
}
