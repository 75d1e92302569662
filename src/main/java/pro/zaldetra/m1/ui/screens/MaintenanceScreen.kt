package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import pro.zaldetra.m1.data.MachineDto
import pro.zaldetra.m1.data.WorkOrderDto
import pro.zaldetra.m1.ui.AppUiState
import pro.zaldetra.m1.ui.theme.Amber500

/** Machines with their meters, the maintenance plans and the work orders (create, close). */
@Composable
fun MaintenanceScreen(
    state: AppUiState,
    onRefresh: () -> Unit,
    onCreateWorkOrder: (String, String, String, String) -> Unit,
    onCloseWorkOrder: (id: String, notes: String?, downtimeMinutes: Int?) -> Unit,
    onRecordMeter: (machineId: String, runtimeHours: Double) -> Unit,
) {
    val data = state.maintenanceData
    val showCreateOrderDialog = remember { mutableStateOf(false) }
    val newOrderAssetId = remember { mutableStateOf("") }
    val newOrderTitle = remember { mutableStateOf("") }
    val newOrderPriority = remember { mutableStateOf("medium") }
    val newOrderDesc = remember { mutableStateOf("") }
    var closing by remember { mutableStateOf<WorkOrderDto?>(null) }
    var metering by remember { mutableStateOf<MachineDto?>(null) }

    Column(Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("الصيانة الدورية وأوامر الشغل", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Row {
                IconButton(onClick = onRefresh) { Icon(Icons.Filled.Refresh, contentDescription = "تحديث") }
                Button(onClick = {
                    if (newOrderAssetId.value.isBlank()) newOrderAssetId.value = data?.machines?.firstOrNull()?.id.orEmpty()
                    showCreateOrderDialog.value = true
                }) { Text("أمر شغل جديد") }
            }
        }
        state.maintenanceError?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp)) }
        if (state.isLoadingMaintenance && data == null) {
            CircularProgressIndicator(Modifier.padding(24.dp).align(Alignment.CenterHorizontally))
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item { SectionTitle("الآلات") }
            items(data?.machines.orEmpty(), key = { "m_${it.id}" }) { m ->
                Card(Modifier.fillMaxWidth()) {
                    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("${m.name} (${m.code})", fontWeight = FontWeight.Bold)
                            Text("${statusAr(m.status)} • العداد: ${m.runtimeHours} ساعة", style = MaterialTheme.typography.labelSmall)
                        }
                        OutlinedButton(onClick = { metering = m }) { Text("قراءة العداد") }
                    }
                }
            }
            item { SectionTitle("خطط الصيانة") }
            items(data?.plans.orEmpty(), key = { "p_${it.id}" }) { p ->
                val every = listOfNotNull(p.frequencyDays?.let { "كل $it يوم" }, p.frequencyHours?.let { "كل $it ساعة تشغيل" })
                Text(
                    "${p.title} — ${every.joinToString(" / ")}" + if (p.isDue) " • مستحقة الآن" else "",
                    color = if (p.isDue) Amber500 else MaterialTheme.colorScheme.onSurface,
                )
            }
            item { SectionTitle("أوامر الشغل") }
            items(data?.orders.orEmpty(), key = { "o_${it.id}" }) { o ->
                Card(Modifier.fillMaxWidth()) {
                    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("${o.orderNumber} • ${o.title}", fontWeight = FontWeight.Bold)
                            Text(
                                "${priorityAr(o.priority)} • ${statusAr(o.status)}" +
                                    (o.downtimeMinutes?.let { " • توقف $it دقيقة" } ?: ""),
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        if (o.status == "open" || o.status == "in_progress") {
                            OutlinedButton(onClick = { closing = o }) { Text("إغلاق") }
                        }
                    }
                }
            }
        }
    }

    if (showCreateOrderDialog.value) {
        AlertDialog(
            onDismissRequest = { showCreateOrderDialog.value = false },
            // Sized by the dialog itself (280–560dp): a platform default-width window never settles around a text field.
            properties = DialogProperties(usePlatformDefaultWidth = false),
            title = { Text("أمر شغل جديد") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        items(data?.machines.orEmpty()) { m ->
                            FilterChip(
                                selected = newOrderAssetId.value == m.id,
                                onClick = { newOrderAssetId.value = m.id },
                                label = { Text(m.name) },
                            )
                        }
                    }
                    OutlinedTextField(newOrderTitle.value, { newOrderTitle.value = it }, label = { Text("عنوان العطل أو المهمة") }, singleLine = true)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        listOf("low", "medium", "high").forEach { p ->
                            FilterChip(selected = newOrderPriority.value == p, onClick = { newOrderPriority.value = p }, label = { Text(priorityAr(p)) })
                        }
                    }
                    OutlinedTextField(newOrderDesc.value, { newOrderDesc.value = it }, label = { Text("الوصف") })
                }
            },
            confirmButton = {
                MaintenanceScreenCreateOrderButton(
                    onCreateWorkOrder, newOrderAssetId, newOrderTitle, newOrderPriority, newOrderDesc, showCreateOrderDialog,
                ) { Text("إنشاء الأمر") }()
            },
            dismissButton = { TextButton(onClick = { showCreateOrderDialog.value = false }) { Text("إلغاء") } },
        )
    }

    closing?.let { order ->
        var downtime by remember(order.id) { mutableStateOf("") }
        var notes by remember(order.id) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { closing = null },
            // Sized by the dialog itself (280–560dp): a platform default-width window never settles around a text field.
            properties = DialogProperties(usePlatformDefaultWidth = false),
            title = { Text("إغلاق ${order.orderNumber}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(downtime, { downtime = it }, label = { Text("مدة التوقف (دقيقة)") }, singleLine = true)
                    OutlinedTextField(notes, { notes = it }, label = { Text("ملاحظات الإغلاق") })
                }
            },
            confirmButton = {
                Button(onClick = {
                    onCloseWorkOrder(order.id, notes.ifBlank { null }, downtime.trim().toIntOrNull())
                    closing = null
                }) { Text("تأكيد الإغلاق") }
            },
            dismissButton = { TextButton(onClick = { closing = null }) { Text("إلغاء") } },
        )
    }

    metering?.let { machine ->
        var hours by remember(machine.id) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { metering = null },
            // Sized by the dialog itself (280–560dp): a platform default-width window never settles around a text field.
            properties = DialogProperties(usePlatformDefaultWidth = false),
            title = { Text("قراءة عداد ${machine.name}") },
            text = {
                OutlinedTextField(hours, { hours = it }, label = { Text("ساعات التشغيل الحالية") }, singleLine = true)
            },
            confirmButton = {
                Button(
                    onClick = {
                        hours.trim().toDoubleOrNull()?.let { onRecordMeter(machine.id, it) }
                        metering = null
                    },
                    enabled = hours.trim().toDoubleOrNull() != null,
                ) { Text("حفظ القراءة") }
            },
            dismissButton = { TextButton(onClick = { metering = null }) { Text("إلغاء") } },
        )
    }
}

@Composable
private fun SectionTitle(text: String) =
    Text(text, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 8.dp))

private fun priorityAr(p: String) = when (p.lowercase()) {
    "high", "urgent" -> "أولوية عالية"
    "low" -> "أولوية منخفضة"
    else -> "أولوية متوسطة"
}

private fun statusAr(s: String) = when (s.lowercase()) {
    "running" -> "تعمل"
    "stopped", "down" -> "متوقفة"
    "maintenance" -> "تحت الصيانة"
    "open" -> "مفتوح"
    "in_progress" -> "قيد التنفيذ"
    "completed", "closed" -> "مغلق"
    else -> s
}
