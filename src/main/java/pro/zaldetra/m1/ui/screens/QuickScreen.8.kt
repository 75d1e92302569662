/*
 * Renders the list of pending items that still need completing, taken from the completion part of
 * a QuickData snapshot, under a title row with a close button. Each section is a SectionHeader
 * followed by one row composable per entry. The list is built in a fixed order, and each row
 * composable gets only the data it uses. The approval callback and the busy flag are passed down
 * to the rows that trigger approval requests; closing is reported through onClose.
 */
package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Article
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.NotificationImportant
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import pro.zaldetra.m1.data.QuickData

@Composable
private fun CompletionList(data: QuickData, busy: Boolean, onRequestApproval: (String, JSONObject, String) -> Unit, onClose: () -> Unit) {
  // When completion is null the composable emits nothing at all, not even the title row or its
  // close button.
  val completion = data.completion ?: return
  Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
    Row(
      Modifier.fillMaxWidth().padding(12.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.SpaceBetween,
    ) {
      Text("محتاج استكمال", fontSize = 19.sp, fontWeight = FontWeight.Black)
      // The close button calls onClose directly. It is given an explicit 48dp size so the icon
      // sits in a full-size touch target.
      IconButton(onClose, Modifier.size(48.dp)) { Icon(Icons.Default.Close, "إغلاق") }
    }
    HorizontalDivider()
    LazyColumn(
      Modifier.fillMaxSize().padding(horizontal = 16.dp),
      contentPadding = PaddingValues(vertical = 12.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      // The first four sections appear only when they have entries. An empty one leaves no header
      // behind, unlike the last four.
      if (completion.staleOrders.isNotEmpty()) {
        item { SectionHeader("أوامر عالقة", completion.staleOrders.size, Icons.Default.Schedule, complete = false) }
        // Rows are added by count and index with no keys, so Compose identifies each row by its
        // position in the list.
        items(completion.staleOrders.size) { index -> StaleOrderItem(completion.staleOrders[index]) }
      }
      if (completion.qcHoldOutputs.isNotEmpty()) {
        item { SectionHeader("انتظار فحص الجودة", completion.qcHoldOutputs.size, Icons.Default.Schedule, complete = false) }
        items(completion.qcHoldOutputs.size) { index -> HoldOutputItem(completion.qcHoldOutputs[index]) }
      }
      if (completion.unpaidTickets.isNotEmpty()) {
        item { SectionHeader("فواتير آجلة متأخرة", completion.unpaidTickets.size, Icons.Default.ReceiptLong, complete = false) }
        items(completion.unpaidTickets.size) { index -> UnpaidTicketItem(completion.unpaidTickets[index]) }
      }
      if (completion.myUnacknowledgedAlerts.isNotEmpty()) {
        item { SectionHeader("تنبيهات تحتاج إقرار", completion.myUnacknowledgedAlerts.size, Icons.Default.NotificationImportant, complete = false) }
        items(completion.myUnacknowledgedAlerts.size) { index -> AlertItem(completion.myUnacknowledgedAlerts[index]) }
      }
      // This section and the three below it always show their header. The complete flag is true
      // exactly when the list is empty. For example, an empty uninvoiced list gives a header with
      // count 0 and complete = true, and no rows after it.
      item { SectionHeader("مهمات فاتورة مؤجلة", completion.uninvoiced.size, Icons.Default.Event, complete = completion.uninvoiced.isEmpty()) }
      items(completion.uninvoiced.size) { index -> UninvoicedItem(completion.uninvoiced[index]) }
      item { SectionHeader("طلبات على الحساب", completion.onAccount.size, Icons.Default.Pause, complete = completion.onAccount.isEmpty()) }
      // Only these rows receive the whole QuickData plus the approval callback, so they can send a
      // request built from data outside their own entry.
      items(completion.onAccount.size) { index ->
        OnAccountItem(completion.onAccount[index], data, onRequestApproval)
      }
      item { SectionHeader("مسودات مستندات", completion.drafts.size, Icons.Default.Article, complete = completion.drafts.isEmpty()) }
      items(completion.drafts.size) { index -> DraftItem(completion.drafts[index]) }
      item { SectionHeader("موافقات النفس تحتاج مراجعة", completion.selfApprovals.size, Icons.Default.Security, complete = completion.selfApprovals.isEmpty()) }
      // The busy flag reaches only the self-approval rows. The other sections ignore it.
      items(completion.selfApprovals.size) { index ->
        SelfApprovalItem(completion.selfApprovals[index], busy, onRequestApproval)
      }
      // The footer is always the last list item, even when every section is empty, and it gets the
      // whole completion object.
      item { Footer(completion) }
    }
  }
}
