/*
 * Renders the finance screen from an AppUiState: a scrolling column with a title, a static
 * dashboard card, a tappable supplier-payment card, a section label and one card per finance
 * voucher, with a floating add button over it. Screen data comes only from state.financeVouchers.
 * Taps are handed back through the two callbacks, so navigation and voucher creation happen in the
 * caller.
 */
package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pro.zaldetra.m1.data.FinanceVoucher
import pro.zaldetra.m1.ui.AppUiState
import pro.zaldetra.m1.ui.theme.Amber500
import pro.zaldetra.m1.ui.theme.Emerald600

/**
 * Stateless composable that redraws whenever the caller passes a new state.
 */
@Composable
fun FinanceScreen(
    state: AppUiState,
    onOpenSupplierPaymentBreakdown: () -> Unit,
    onNewVoucher: () -> Unit,
) {
    // The Box lets the floating button be aligned over the list instead of being laid out after
    // it.
    Box(Modifier.fillMaxSize()) {
        // The 80.dp bottom content padding lets the last voucher scroll above the floating button,
        // which sits 20.dp from the bottom edge, so the button does not cover it.
        LazyColumn(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            contentPadding = PaddingValues(top = 8.dp, bottom = 80.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item {
                Text(
                    "مركز الحسابات",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                )
            }

            // This card holds only a heading and a divider and takes no input.
            item {
                ElevatedCard(
                    Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                ) {
                    Column(
                        Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text("داشبورد مالي سريع", fontWeight = FontWeight.ExtraBold)
                        HorizontalDivider()
                    }
                }
            }

            // The whole card is clickable and calls onOpenSupplierPaymentBreakdown. Its background
            // is Emerald600 at 12% alpha, which tints it apart from the plain cards.
            item {
                ElevatedCard(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = onOpenSupplierPaymentBreakdown,
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.elevatedCardColors(containerColor = Emerald600.copy(alpha = 0.12f)),
                ) {
                    Column(
                        Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text("💳 تقسيم مدفوعات الموردين", fontWeight = FontWeight.ExtraBold, color = Emerald600)
                        HorizontalDivider()
                        Text(
                            "اضغط لعرض كيفية تقسيم كل دفعة مقدمة بين الزيوت (قوتك) والمنتجات الأخرى (فلوسك)",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }

            item {
                Text("حركات صندوق قوتك", fontWeight = FontWeight.Bold)
            }

            // Keying by id keeps each row's composition tied to its voucher when the list is
            // reordered or changed. LazyColumn throws if two vouchers share an id, so ids must be
            // unique in the list.
            items(state.financeVouchers, key = { it.id }) { item ->
                FinanceVoucherItem(item)
            }
        }

        // It is declared after the LazyColumn, so it is drawn on top of it. Tapping it only calls
        // onNewVoucher.
        FloatingActionButton(
            onClick = onNewVoucher,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(20.dp),
            containerColor = Amber500,
            contentColor = MaterialTheme.colorScheme.surface,
        ) {
            Icon(Icons.Default.Add, contentDescription = "سند مالي")
        }
    }
}

/**
 * Shows one voucher as three lines: number and kind, description, then amount, date and optional
 * party.
 */
@Composable
private fun FinanceVoucherItem(item: FinanceVoucher) {
    ElevatedCard(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("${item.number} • ${item.kindAr}", fontWeight = FontWeight.Bold)
            Text(item.description, style = MaterialTheme.typography.bodySmall)
            // The amount is passed through egp before display. When partyName is null, the
            // trailing " • name" part becomes an empty string, so the line ends at the date. When
            // partyName is "X", " • X" is appended.
            Text(
                "${egp(item.amountMinor)} ج.م • ${item.date}" + (item.partyName?.let { " • $it" } ?: ""),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
