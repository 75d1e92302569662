/*
 * Shows quality results and specs from state.qualityData and a dialog for recording a new result.
 * A button in the header sets showForm, which opens the dialog. The dialog's fields are remembered
 * inside the showForm branch, so they are dropped when the dialog closes and start fresh on each
 * opening. Saving hands the order id, the spec's item id, the parsed values and the lab reference
 * to onRecordResult. Releasing a pending result only calls onRelease with its id, and the list
 * changes when the caller's state does.
 */
package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import pro.zaldetra.m1.ui.AppUiState
import pro.zaldetra.m1.ui.theme.Amber500
import pro.zaldetra.m1.ui.theme.Emerald600

/** Lab results and specs; a result is recorded against a spec's parameters and released when pending. */
@Composable
fun QualityScreen(
    state: AppUiState,
    onRefresh: () -> Unit,
    onRecordResult: (orderId: String, itemId: String, values: Map<String, Double>, labRef: String?) -> Unit,
    onRelease: (resultId: String) -> Unit,
) {
    val data = state.qualityData
    // Controls only whether the dialog is shown. The dialog's inputs have their own state inside
    // the dialog branch.
    val showForm = remember { mutableStateOf(false) }
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = 12.dp, bottom = 80.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { RefreshHeader(onRefresh) }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("مراقبة وضمان الجودة", Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                // The button stays disabled until data has loaded and has at least one spec,
                // because the form needs a spec to pick its parameters from.
                Button(onClick = { showForm.value = true }, enabled = data?.specs?.isNotEmpty() == true) { Text("تسجيل نتيجة") }
            }
        }
        state.qualityError?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
        // With no data, the list stops here, so the refresh header, the title and any error still
        // show.
        if (data == null) return@LazyColumn
        item { Text("نتائج الفحص (${data.results.size})", fontWeight = FontWeight.Bold) }
        items(data.results, key = { it.id }) { r ->
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("${r.orderId} • ${r.itemId}", fontWeight = FontWeight.SemiBold)
                        // Values print in the map's own iteration order as key: value pairs.
                        Text(r.values.entries.joinToString(" • ") { "${it.key}: ${it.value}" }, style = MaterialTheme.typography.bodySmall)
                        // Only the exact status "pending" gets the waiting label in amber. Every
                        // other status prints as is, in green.
                        Text(
                            if (r.status == "pending") "بانتظار الاعتماد" else r.status,
                            color = if (r.status == "pending") Amber500 else Emerald600,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // The release button is offered only for pending results.
                    if (r.status == "pending") OutlinedButton(onClick = { onRelease(r.id) }) { Text("اعتماد") }
                }
            }
        }
        item { Text("المواصفات", fontWeight = FontWeight.Bold) }
        items(data.specs, key = { it.id }) { spec ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text("${spec.nameAr} (${spec.itemId})", fontWeight = FontWeight.SemiBold)
                    spec.parameters.forEach { p ->
                        Text("${p.nameAr}: ${p.min ?: "—"} – ${p.max ?: "—"} ${p.unit}", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }

    // The guard repeats the button's condition. If data becomes null or loses its specs while the
    // dialog is open, the dialog disappears and its remembered inputs are discarded.
    if (showForm.value && data != null && data.specs.isNotEmpty()) {
        // The dialog starts on the first spec. Because remember has no key, the chosen id persists
        // across recompositions while the dialog stays open.
        val specId = remember { mutableStateOf(data.specs.first().id) }
        // The order field is prefilled with the first production order whose status is
        // "completed", or left empty when there is none. The user can still edit it.
        val orderId = remember { mutableStateOf(state.productionOrders.firstOrNull { it.status == "completed" }?.id ?: "") }
        val labRef = remember { mutableStateOf("") }
        // Values are kept as raw strings keyed by parameter key, so partial input such as "1."
        // stays editable until it is parsed on save.
        val values = remember { mutableStateMapOf<String, String>() }
        // The current spec is looked up again from specId on each recomposition, so switching
        // chips swaps the parameter fields at once.
        val spec = data.specs.first { it.id == specId.value }
        AlertDialog(
            // Sized by the dialog itself: a platform-width one never settles around its text fields under Robolectric.
            properties = DialogProperties(usePlatformDefaultWidth = false),
            onDismissRequest = { showForm.value = false },
            title = { Text("تسجيل نتيجة فحص") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(orderId.value, { orderId.value = it }, label = { Text("أمر الإنتاج") }, singleLine = true)
                    // Switching spec does not clear the values map, so a parameter key shared by
                    // two specs keeps the number typed under the other spec.
                    Row { data.specs.forEach { s -> FilterChip(s.id == specId.value, { specId.value = s.id }, { Text(s.nameAr) }) } }
                    spec.parameters.forEach { p ->
                        OutlinedTextField(
                            values[p.key].orEmpty(), { values[p.key] = it },
                            label = { Text("${p.nameAr} (${p.unit})") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            singleLine = true,
                        )
                    }
                    // The lab reference is optional; a blank one is sent as null.
                    OutlinedTextField(labRef.value, { labRef.value = it }, label = { Text("مرجع المعمل") }, singleLine = true)
                }
            },
            confirmButton = {
                Button(onClick = {
                    // Only the spec's own parameters are sent; an unreadable value is left out for the server to refuse.
                    val parsed = spec.parameters.mapNotNull { p -> values[p.key]?.toDoubleOrNull()?.let { p.key to it } }.toMap()
                    onRecordResult(orderId.value, spec.itemId, parsed, labRef.value.ifBlank { null })
                    showForm.value = false
                }) { Text("حفظ النتيجة") }
            },
            dismissButton = { TextButton(onClick = { showForm.value = false }) { Text("إلغاء") } },
        )
    }
}
