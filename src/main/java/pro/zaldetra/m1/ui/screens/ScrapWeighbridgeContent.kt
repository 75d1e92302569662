/*
 * Draws a scale panel inside a column: a live weight readout, an optional Bluetooth status line, a
 * row with a connect/disconnect toggle and a dialog button, and a sync button for queued items. It
 * holds no state of its own. It reads the weight and stability from the caller and writes only to
 * the caller's state holders, so the picker and dialog appear wherever those flags are observed.
 * Bluetooth actions go through btReader.
 */
package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pro.zaldetra.m1.ui.AppUiState
import pro.zaldetra.m1.ui.theme.Amber500
import pro.zaldetra.m1.ui.theme.Emerald600
import pro.zaldetra.m1.ui.theme.RoyalBlue600

/**
 * Connection and status come in as State holders, so reading .value here makes this panel
 * recompose when they change. The MutableState holders are written only from click handlers.
 */
@Composable
internal fun ColumnScope.ScrapWeighbridgeContent(
    state: AppUiState,
    onFlushOfflineQueue: () -> Unit,
    displayStable: Boolean,
    displayWeightKg: Int,
    btStatus: androidx.compose.runtime.State<String?>,
    btConnected: androidx.compose.runtime.State<Boolean>,
    btReader: pro.zaldetra.m1.hardware.BluetoothScaleReader,
    pairedDevices: androidx.compose.runtime.MutableState<List<Pair<String, String>>>,
    showBtPicker: androidx.compose.runtime.MutableState<Boolean>,
    showPass1Dialog: androidx.compose.runtime.MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Default.RadioButtonChecked,
                    contentDescription = null,
                    tint = if (displayStable) Emerald600 else Amber500
                )
                Spacer(Modifier.width(6.dp))
                Text("RLT-400 المباشر: $displayWeightKg كجم", fontWeight = FontWeight.Bold)
            }
            Text(
                if (displayStable) "STABLE" else "انتظار",
                color = if (displayStable) Emerald600 else Amber500,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall
            )
        }
        // A null status hides the line entirely instead of leaving an empty text row.
        btStatus.value?.let { status ->
            Text(status, style = MaterialTheme.typography.labelSmall, color = RoyalBlue600)
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            OutlinedButton(
                onClick = {
                    if (btConnected.value) {
                        btReader.disconnect()
                    } else {
                        // The paired list is loaded before the picker flag is set, so the picker
                        // opens with a fresh list of string pairs.
                        pairedDevices.value = btReader.listPairedDevices()
                        showBtPicker.value = true
                    }
                },
                modifier = Modifier.weight(1f)
            ) {
                Text(
                    if (btConnected.value) "فصل بلوتوث" else "ربط RLT-400",
                    style = MaterialTheme.typography.labelSmall
                )
            }
            Button(
                onClick = { showPass1Dialog.value = true },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = RoyalBlue600)
            ) {
                Text("وزن إجمالي", style = MaterialTheme.typography.labelSmall)
            }
        }
        // The button shows only for positive counts. For example, a count of 3 shows the button
        // with 3 in parentheses, and a count of 0 removes it.
        if (state.offlineQueueCount > 0) {
            Button(
                onClick = onFlushOfflineQueue,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Amber500)
            ) {
                Text("مزامنة الطابور (${state.offlineQueueCount})")
            }
        }
    }
}
