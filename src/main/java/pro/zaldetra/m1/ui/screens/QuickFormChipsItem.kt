package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

/**
 * Holds one of two fixed values, "sellable" or "damaged". Any other value, including empty, leaves
 * both chips unselected. Clicking the selected chip keeps it selected, so once set the value is
 * never cleared here.
 */
internal class QuickFormChipsItem(private val crCondition: MutableState<String>) {
  @Composable
  public operator fun LazyItemScope.invoke() {
    Row(
      horizontalArrangement = Arrangement.spacedBy(8.`dp`),
      verticalAlignment = Alignment.Top
    ) {
      FilterChip(
        selected = crCondition.value == "sellable",
        onClick = { crCondition.value = "sellable" },
        label = `ComposableSingletons$QuickScreenKt`.INSTANCE.`getLambda_43$app_renewableRelease`()
      )
      FilterChip(
        selected = crCondition.value == "damaged",
        onClick = { crCondition.value = "damaged" },
        label = `ComposableSingletons$QuickScreenKt`.INSTANCE.`getLambda_44$app_renewableRelease`()
      )
    }
  }
}
