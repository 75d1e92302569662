package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class QuickFormDocReasonItem(private val docReason: MutableState<String>) {
  @Composable
  public operator fun LazyItemScope.invoke() {
    // Every edit is written back unfiltered, so the state can hold empty or blank text. singleLine
    // keeps the field to one line.
    OutlinedTextField(
      value = docReason.value,
      onValueChange = { docReason.value = it },
      modifier = Modifier.`fillMaxWidth`(),
      label = `ComposableSingletons$QuickScreenKt`.INSTANCE.`getLambda_45$app_renewableRelease`(),
      singleLine = true
    )
  }
}
