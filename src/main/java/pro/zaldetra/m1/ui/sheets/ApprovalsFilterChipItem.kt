package pro.zaldetra.m1.ui.sheets

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import pro.zaldetra.m1.data.AppNotification

internal class ApprovalsFilterChipItem(
    private val selectedFilter: MutableState<String>,
    private val notifications: List<AppNotification>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Selected only while the shared filter holds exactly "APPROVALS". Clicking stores that
        // string, so other chips reading the same state lose their selection.
        val selected = selectedFilter.value == "APPROVALS"
        FilterChip(
            selected = selected,
            onClick = { selectedFilter.value = "APPROVALS" },
            label = { NotificationsListContent(notifications) },
            leadingIcon = `ComposableSingletons$NotificationsSheetKt`.`lambda-2`
        )
    }
}
