/*
 * Renders a filter chip that writes the approvals filter into shared state and labels itself with
 * the number of approvals-category notifications.
 */
package pro.zaldetra.m1.ui.sheets

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pro.zaldetra.m1.data.AppNotification

/**
 * A click sets the shared state to "APPROVALS", and the chip shows as selected only while the
 * state holds exactly that string.
 */
internal class ApprovalsFilterChipItem(
    private val selectedFilter: MutableState<String>,
    private val notifications: List<AppNotification>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        FilterChip(
            selected = selectedFilter.value == "APPROVALS",
            onClick = { selectedFilter.value = "APPROVALS" },
            label = { ApprovalsChipLabel(notifications) },
            leadingIcon = { Icon(Icons.Filled.Verified, contentDescription = null, modifier = Modifier.size(18.dp)) }
        )
    }
}

/** The chip's label: the approvals among the notifications, with their count. */
@Composable
private fun ApprovalsChipLabel(notifications: List<AppNotification>) {
    // Matching is exact on category; three matching notifications give a label ending in "(3)",
    // while zero leaves the bare label with no count.
    val count = notifications.count { it.category == "APPROVALS" }
    Text(if (count > 0) "الاعتمادات ($count)" else "الاعتمادات")
}
