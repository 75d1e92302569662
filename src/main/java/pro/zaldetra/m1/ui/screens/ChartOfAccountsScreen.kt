/*
 * Shows one type of the chart of accounts, expense or revenue, as a flattened tree in a lazy list
 * with period totals. The screen only reads state and calls callbacks; its one piece of local
 * state is the name typed for a new item. A type chip calls onSelectType, and tapping a row calls
 * onOpenStatement. The statement then appears as a dialog once selectedChartStatement is set. The
 * "+" button of a row calls onOpenCreate with that node as parent, and the create card shows while
 * showCreateChartItemDialog is set.
 */
package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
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
import pro.zaldetra.m1.data.ChartTreeNode
import pro.zaldetra.m1.ui.AppUiState
import pro.zaldetra.m1.ui.theme.Rose600

/** The chart of accounts: the tree of one type with its totals, an item's statement and new child items. */
@Composable
fun ChartOfAccountsScreen(
    state: AppUiState,
    onSelectType: (String) -> Unit,
    onOpenStatement: (String) -> Unit,
    onCloseStatement: () -> Unit,
    onOpenCreate: (ChartTreeNode?) -> Unit,
    onCloseCreate: () -> Unit,
    onCreate: (String) -> Unit,
) {
    // The tree is shown flat, each node indented by its depth.
    val rows = remember(state.chartTreeRoots) {
        // Pre-order walk: a node, then all its descendants, each one level deeper. For example,
        // root A with children B (which has child C) and D gives A at 0, B at 1, C at 2, D at 1.
        // Recomputed only when chartTreeRoots changes.
        fun flatten(n: ChartTreeNode, depth: Int): List<Pair<ChartTreeNode, Int>> = listOf(n to depth) + n.children.flatMap { flatten(it, depth + 1) }
        state.chartTreeRoots.flatMap { flatten(it, 0) }
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp),
        contentPadding = PaddingValues(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Selection is a string match, so a chartTreeType other than these two leaves both
                // chips unselected.
                FilterChip(state.chartTreeType == "expense", { onSelectType("expense") }, label = { Text("المصروفات") })
                FilterChip(state.chartTreeType == "revenue", { onSelectType("revenue") }, label = { Text("الإيرادات") })
            }
        }
        item {
            // Both totals are minor-unit amounts formatted with egp.
            Text("إجمالي الفترة: ${egp(state.chartTotalMinor)} ج.م", fontWeight = FontWeight.Bold)
            Text("الفترة السابقة: ${egp(state.chartPrevTotalMinor)} ج.م", style = MaterialTheme.typography.bodySmall)
        }
        // The create form is a card at the top of the list, in the activity's own window.
        if (state.showCreateChartItemDialog) {
            item {
                // Plain remember inside a lazy item, so the typed name is lost whenever the card
                // leaves composition, such as when the create flag turns off and on again.
                var name by remember { mutableStateOf("") }
                ElevatedCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A null parent shows an empty name after the prefix.
                        Text("بند فرعي تحت ${state.chartParentItemForCreate?.nameAr.orEmpty()}", fontWeight = FontWeight.Bold)
                        OutlinedTextField(name, { name = it }, label = { Text("اسم البند") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Blank names are ignored, and others are trimmed: "  Cash " is sent
                            // as "Cash". The card stays until the state flag changes.
                            Button(onClick = { if (name.isNotBlank()) onCreate(name.trim()) }) { Text("إنشاء") }
                            TextButton(onClick = onCloseCreate) { Text("إلغاء") }
                        }
                    }
                }
            }
        }
        // Shown above the rows while loading; rows already in state still show below it.
        if (state.isLoadingChart) item { CircularProgressIndicator() }
        state.chartErrorMessage?.let { item { Text(it, color = Rose600) } }
        // Keyed by node id, so ids must be unique across the whole flattened tree; LazyColumn
        // throws on duplicate keys. Each level indents 16 dp, so depth 2 starts at 32 dp.
        items(rows, key = { it.first.id }) { (node, depth) ->
            Row(
                Modifier.fillMaxWidth().clickable { onOpenStatement(node.id) }.padding(start = (depth * 16).dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    // Only root nodes, at depth 0, are bold.
                    Text("${node.code} ${node.nameAr}", fontWeight = if (depth == 0) FontWeight.Bold else FontWeight.Normal)
                    Text("${egp(node.totalMinor)} (السابقة ${egp(node.prevTotalMinor)})", style = MaterialTheme.typography.bodySmall)
                }
                // Makes this node the parent of the item to be created.
                TextButton(onClick = { onOpenCreate(node) }) { Text("+ فرعي") }
            }
        }
    }

    // Shown while selectedChartStatement is non-null; an outside tap and the close button both
    // call onCloseStatement.
    state.selectedChartStatement?.let { st ->
        AlertDialog(
            onDismissRequest = onCloseStatement,
            confirmButton = { TextButton(onClick = onCloseStatement) { Text("إغلاق") } },
            title = { Text("كشف ${st.code} ${st.nameAr}") },
            text = {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // One line per entry with its debit, credit and running balance, all formatted
                    // with egp.
                    items(st.lines) { l ->
                        Text("${l.date} ${l.docNumber} ${l.description}: مدين ${egp(l.debitMinor)} دائن ${egp(l.creditMinor)} رصيد ${egp(l.balanceMinor)}", style = MaterialTheme.typography.bodySmall)
                    }
                    // The closing balance is listed after all the entries.
                    item { Text("الرصيد الختامي: ${egp(st.closingBalanceMinor)} ج.م", fontWeight = FontWeight.Bold) }
                }
            },
        )
    }
}
