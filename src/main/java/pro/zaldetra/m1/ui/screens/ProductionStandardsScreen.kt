/*
 * Shows each production standard from AppUiState as a card of text lines: its identity, status,
 * loss tolerance, expected outputs and per-ton cost inputs. A list-level error line and a refresh
 * header sit above the cards. All amounts go through the local money helper, so every missing
 * value prints the same way. The screen keeps no state and only reads what it is given.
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

/** The standards with their expected outputs and per-ton cost inputs. */
@Composable
fun ProductionStandardsScreen(state: AppUiState, onRefresh: () -> Unit) {
    // A null amount prints as a dash rather than zero, so a missing cost input looks different
    // from a cost of zero. Any present value is passed to egp and followed by the currency suffix.
    fun money(minor: Long?) = minor?.let { "${egp(it)} ج.م" } ?: "—"
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = 12.dp, bottom = 80.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { RefreshHeader(onRefresh) }
        item { Text("معايير الإنتاج القياسية", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge) }
        // The error is shown alongside any standards already in the list; it does not hide them.
        state.productionStandardsError?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
        // Standards are keyed by id, which must be unique within the list for LazyColumn.
        items(state.productionStandards, key = { it.id }) { s ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text("${s.code} v${s.version} • ${s.name}", fontWeight = FontWeight.Bold)
                    // Tolerance is stored in basis points, so dividing by 100.0 gives a percent:
                    // 250 becomes 2.5%. The quality-check suffix is appended only when qcRequired
                    // is true.
                    Text("الحالة: ${s.status} • الخام: ${s.inputItemId} • فاقد مسموح ${s.lossToleranceBps / 100.0}%" + if (s.qcRequired) " • فحص جودة إلزامي" else "", style = MaterialTheme.typography.bodySmall)
                    // Each output's yield is also in basis points, so 8500 prints as 85.0%. Its
                    // net value is a per-ton amount.
                    s.outputs.forEach { o ->
                        Text("ناتج ${o.itemId}: ${o.expectedYieldBps / 100.0}% (${o.treatment}) • صافي القيمة ${money(o.nrvPerTonMinor)}/طن", style = MaterialTheme.typography.bodySmall)
                    }
                    // The raw material price is per kilogram, while the other cost inputs below
                    // are per ton.
                    Text("سعر الخام ${money(s.rawPricePerKgMinor)}/كجم", style = MaterialTheme.typography.bodySmall)
                    // All five cost inputs share one line, and each uses money, so any of them can
                    // show a dash.
                    Text(
                        "للطن: كهرباء ${money(s.electricityPerTonMinor)} • عمالة ${money(s.laborPerTonMinor)} • صيانة ${money(s.maintenancePerTonMinor)} • تعبئة ${money(s.packingPerTonMinor)} • مصاريف عامة ${money(s.overheadPerTonMinor)}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
