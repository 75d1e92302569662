/*
 * Renders the control-room snapshot as one lazy list. The refresh row and title always show; once
 * a snapshot exists, device counts, one card per reactor and one card per open alarm follow.
 * Nothing here fetches data, since onRefresh only goes to the header, and the list redraws when
 * state.controlRoom changes.
 */
package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pro.zaldetra.m1.ui.AppUiState
import pro.zaldetra.m1.ui.theme.Amber500
import pro.zaldetra.m1.ui.theme.Rose600

/** The live snapshot: reactors with their latest readings and order, open alarms, devices online. */
@Composable
fun ControlRoomScreen(state: AppUiState, onRefresh: () -> Unit) {
    val snap = state.controlRoom
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = 12.dp, bottom = 80.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { RefreshHeader(onRefresh) }
        item { Text("غرفة التحكم الحية (SCADA)", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge) }
        // Leaving the builder here keeps the two items already added, so a missing snapshot shows
        // just the refresh row and title.
        if (snap == null) return@LazyColumn
        item { Text("الأجهزة: ${snap.onlineDevices} متصل • ${snap.offlineDevices} غير متصل") }
        // Lazy keys must be unique across the whole list, reactor asset ids and alarm ids alike,
        // because Compose throws on a repeated key.
        items(snap.reactors, key = { it.assetId }) { r ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text("${r.code} • ${r.name}", fontWeight = FontWeight.Bold)
                    Text("الحالة: ${r.status}" + (r.disabledMode?.let { " ($it)" } ?: ""), style = MaterialTheme.typography.bodySmall)
                    // Each missing reading prints as a dash rather than "null", so a reactor
                    // without sensor data still gets the full line.
                    Text(
                        "حرارة المفاعل ${r.reactorTempC ?: "—"}°C • المكثف ${r.condenserTempC ?: "—"}°C • الضغط ${r.pressure1Mpa ?: "—"} MPa • ${r.ampsL1 ?: "—"} A",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(if (r.motorRunning) "المحرك يعمل" else "المحرك متوقف", style = MaterialTheme.typography.bodySmall)
                    r.activeOrderNumber?.let { Text("الأمر النشط: $it • المرحلة: ${r.currentStage.orEmpty()}") }
                    if (r.activeAlarmCount > 0) Text("إنذارات نشطة: ${r.activeAlarmCount}", color = Rose600)
                }
            }
        }
        item { Text("الإنذارات المفتوحة (${snap.openAlarms.size})", fontWeight = FontWeight.Bold) }
        items(snap.openAlarms, key = { it.id }) { a ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    // The severity match is exact and case-sensitive: only "critical" turns red,
                    // and any other value, "Critical" included, shows amber.
                    Text(a.title, fontWeight = FontWeight.SemiBold, color = if (a.severity == "critical") Rose600 else Amber500)
                    Text("${a.ruleCode} • ${a.message}", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
