package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shows two filter chips that act as a single choice over scSourceType. Each chip writes its own
 * fixed string into the shared state, so choosing one deselects the other.
 */
internal class QuickFormItem35(
    private val scSourceType: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        Row(modifier = Modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, content = {
            FilterChip(
                selected = scSourceType.value == "goods_receipt",
                onClick = { scSourceType.value = "goods_receipt" },
                label = ComposableSingletonsQuickScreenKt.lambda38,
                modifier = Modifier,
                enabled = true,
                leadingIcon = null,
                trailingIcon = null,
                interactionSource = null
            )
            FilterChip(
                selected = scSourceType.value == "delivery_note",
                onClick = { scSourceType.value = "delivery_note" },
                label = ComposableSingletonsQuickScreenKt.lambda39,
                modifier = Modifier,
                enabled = true,
                leadingIcon = null,
                trailingIcon = null,
                interactionSource = null
            )
        })
    }
}
