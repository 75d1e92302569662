package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

internal class QuickFormAmountItem(private val amount: MutableState<String>) {
  @Composable
  public operator fun LazyItemScope.invoke() {
    // The Decimal keyboard only changes which keys are shown. Input is not checked, so the state
    // can be empty or non-numeric and must be parsed by whoever reads it.
    OutlinedTextField(
      value = amount.value,
      onValueChange = { amount.value = it },
      modifier = Modifier.`fillMaxWidth`(),
      label = `ComposableSingletons$QuickScreenKt`.INSTANCE.`getLambda_46$app_renewableRelease`(),
      keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
    )
  }
}
