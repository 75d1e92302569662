/*
 * Shows a deal's partners and a form for adding one more. Each listed partner shows its share,
 * capital and profit share. The caller owns the four input states, and this code reads and writes
 * them directly. Pressing the button builds a DealPartner from the inputs and hands the full new
 * list, existing plus new, to onSavePartners. The list shown here changes only when the caller
 * recomposes with an updated item.
 */
package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pro.zaldetra.m1.data.DealItem
import pro.zaldetra.m1.data.DealPartner
import pro.zaldetra.m1.ui.theme.Emerald600
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * The ColumnScope receiver means callers invoke this from inside a Column. The layout itself lives
 * in its own padded inner Column.
 */
@Composable
fun ColumnScope.DealDetailPartnersContent(
    item: DealItem,
    successMsg: String?,
    onSavePartners: (List<DealPartner>) -> Unit,
    partnerName: MutableState<String>,
    partnerPct: MutableState<String>,
    partnerCapital: MutableState<String>,
    partnerKind: MutableState<String>,
) {
    // Share is stored in basis points and capital in minor units (both input value * 100).
    val addPartner = {
        if (partnerName.value.isNotBlank() && partnerPct.value.isNotBlank()) {
            // Name and share are required, and capital may be left blank. Unparsable text counts
            // as 0, and the products are rounded, so "12.5" becomes 1250 bp and "1500.75" becomes
            // 150075 even where the binary product falls just below.
            val bp = ((partnerPct.value.toDoubleOrNull() ?: 0.0) * 100).roundToInt()
            // A blank capital field also parses to 0, so a partner can be saved with zero capital.
            val capMinor = ((partnerCapital.value.toDoubleOrNull() ?: 0.0) * 100).roundToLong()
            // The id suffix is the current time in milliseconds modulo 10000, so it always falls
            // in 0..9999.
            val newPartner = DealPartner(
                "part_${System.currentTimeMillis() % 10000}",
                partnerName.value,
                partnerKind.value,
                bp,
                capMinor,
                0L
            )
            // item.partners is left as it is; a new list with the partner appended is passed on
            // for the caller to store.
            onSavePartners(item.partners + newPartner)
            // Only name, share and capital are cleared. partnerKind keeps its value, so the next
            // partner gets the same kind unless it is changed.
            partnerName.value = ""
            partnerPct.value = ""
            partnerCapital.value = ""
        }
        Unit
    }

    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "الشركاء ونصيبهم من أرباح الصفقة",
            style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
        )

        // With no partners, a note says the whole deal belongs to the company at 100%.
        if (item.partners.isEmpty()) {
            Text(
                "لا يوجد شركاء: الصفقة بالكامل للشركة بنسبة 100%.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        } else {
            item.partners.forEach { p ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // Basis points are divided by 100.0 for display, so 1250 shows as 12.5%.
                    // Capital is passed to egp still in minor units.
                    Text(
                        "${p.partnerName} (${p.shareBp / 100.0}%) • رأس مال ${egp(p.capitalMinor)}",
                        style = MaterialTheme.typography.bodySmall
                    )
                    // The profit share is shown exactly as stored on the partner. This code does
                    // not compute it.
                    Text(
                        "${egp(p.profitShareMinor)} ج.م",
                        style = MaterialTheme.typography.bodySmall.copy(color = Emerald600, fontWeight = FontWeight.Bold)
                    )
                }
            }
        }

        // The message is shown only while the caller passes a non-null value.
        if (successMsg != null) {
            Text(
                successMsg,
                style = MaterialTheme.typography.bodySmall.copy(color = Emerald600, fontWeight = FontWeight.Bold)
            )
        }

        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))

        Text(
            "إضافة شريك جديد في الصفقة:",
            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
        )

        OutlinedTextField(
            value = partnerName.value,
            onValueChange = { partnerName.value = it },
            label = { Text("اسم الشريك") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Weights 1 and 1.2 split the row, giving the share field about 45% and the capital
            // field about 55% of the width left after spacing.
            OutlinedTextField(
                value = partnerPct.value,
                onValueChange = { partnerPct.value = it },
                label = { Text("حصته % ") },
                modifier = Modifier.weight(1f),
                singleLine = true
            )
            OutlinedTextField(
                value = partnerCapital.value,
                onValueChange = { partnerCapital.value = it },
                label = { Text("رأس مال المساهمة (ج.م)") },
                modifier = Modifier.weight(1.2f),
                singleLine = true
            )
        }

        // The button is always enabled. A click with a blank name or share does nothing and keeps
        // the typed text.
        Button(
            onClick = addPartner,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp)
        ) {
            Text("إضافة للشركاء")
        }
    }
}
