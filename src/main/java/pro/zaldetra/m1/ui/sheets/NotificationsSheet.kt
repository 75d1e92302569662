/*
 * Shows the notifications list under a row of filter chips. One remembered string holds the
 * selected filter. Every chip reads and writes it, and the list is filtered again from it on each
 * recomposition, so picking a chip updates the list at once.
 */
package pro.zaldetra.m1.ui.sheets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pro.zaldetra.m1.data.AppNotification

/** The notifications sheet's body: the filter chips over the list they filter by category. */
@Composable
fun NotificationsSheetContent(notifications: List<AppNotification>) {
    // The chips share this one value: "ALL", "APPROVALS" or "URGENT".
    val selectedFilter = remember { mutableStateOf("ALL") }
    // ALL shows every notification. Any other value keeps only those whose category equals it
    // exactly, case included.
    val shown = notifications.filter { selectedFilter.value == "ALL" || it.category == selectedFilter.value }
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("مركز التنبيهات والاعتمادات", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                FilterChip(
                    selected = selectedFilter.value == "ALL",
                    onClick = { selectedFilter.value = "ALL" },
                    label = { Text("الكل") },
                )
            }
            // The other two chips are built with the shared selection and then invoked on this
            // item scope. The approvals chip also receives the full, unfiltered list.
            item { ApprovalsFilterChipItem(selectedFilter, notifications)(this) }
            item { UrgentFilterChipItem(selectedFilter)(this) }
        }
        if (shown.isEmpty()) Text("لا توجد تنبيهات", style = MaterialTheme.typography.bodyMedium)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Items are keyed by id, so ids must be unique within the shown list; Compose rejects
            // duplicate keys.
            items(shown, key = { it.id }) { n ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        // Unread items are bold. The body and time lines are skipped when blank.
                        Text(n.title, fontWeight = if (n.isUnread) FontWeight.Bold else FontWeight.Normal)
                        if (n.body.isNotBlank()) Text(n.body, style = MaterialTheme.typography.bodySmall)
                        if (n.createdAt.isNotBlank()) Text(n.createdAt, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
    }
}
