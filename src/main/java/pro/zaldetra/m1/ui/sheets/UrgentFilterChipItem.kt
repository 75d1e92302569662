package pro.zaldetra.m1.ui.sheets

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class UrgentFilterChipItem(
    private val selectedFilter: MutableState<String>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        val selected = selectedFilter.value == "URGENT"
        // Clicking only ever sets "URGENT", so a second click keeps this chip selected instead of
        // clearing the filter.
        FilterChip(
            selected = selected,
            onClick = { selectedFilter.value = "URGENT" },
            label = `ComposableSingletons$NotificationsSheetKt`.`lambda-3`,
            leadingIcon = `ComposableSingletons$NotificationsSheetKt`.`lambda-4`
        )
    }
}
