package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class QuickFormRefItem(private val ref: MutableState<String>) {
  @Composable
  public operator fun LazyItemScope.invoke() {
    // Raw text goes straight into the state with no trimming or validation. An empty value is kept
    // as an empty string.
    OutlinedTextField(
      value = ref.value,
      onValueChange = { ref.value = it },
      modifier = Modifier.`fillMaxWidth`(),
      label = `ComposableSingletons$QuickScreenKt`.INSTANCE.`getLambda_47$app_renewableRelease`(),
      singleLine = true
    )
  }
}
