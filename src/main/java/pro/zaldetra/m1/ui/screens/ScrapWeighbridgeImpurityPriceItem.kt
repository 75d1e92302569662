/*
 * Lays out two outlined text fields side by side as one lazy-list item. The first is bound to
 * impurityPctStr and the second to pricePerTonEgpStr. Both keep the raw typed strings, and the
 * caller owns both states. Nothing here parses the input or checks its range, so any conversion to
 * numbers happens wherever these states are read.
 */
package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.ScrapWeighbridgeImpurityPriceItem(
    impurityPctStr: MutableState<String>,
    pricePerTonEgpStr: MutableState<String>
) {
    // weight(1.0f) on both children gives each field half of the width left after the 8.dp gap.
    Row(modifier = Modifier
          .fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      // KeyboardType.Decimal only chooses the soft keyboard layout and does not filter input. Text
      // such as "" or "12,5" can still be stored in impurityPctStr unchanged.
      OutlinedTextField(value = impurityPctStr.value, onValueChange =
          { impurityPctStr.value = it }, modifier = Modifier.weight(1.0f), singleLine = true,
          label = { Text(text = "نسبة الشوائب (%)", style = LocalTextStyle.current) }, keyboardOptions =
          KeyboardOptions(keyboardType = KeyboardType.Decimal))
      // The price field follows the same rule: the decimal keyboard is a hint, and whatever is
      // typed or pasted is stored as is.
      OutlinedTextField(value = pricePerTonEgpStr.value, onValueChange =
          { pricePerTonEgpStr.value = it }, modifier = Modifier.weight(1.0f), singleLine = true,
          label = { Text(text = "سعر الطن (جنيه)", style = LocalTextStyle.current) },
          keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
    }
}
