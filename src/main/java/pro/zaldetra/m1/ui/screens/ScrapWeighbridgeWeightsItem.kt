/*
 * Shows two outlined text fields in one row as a lazy-list item, bound to grossKgStr and
 * tareKgStr. Both fields request a number keyboard. Each keystroke is stored back as raw text in
 * the caller's state. This code does no parsing and no comparison between the two values.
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
internal fun LazyItemScope.ScrapWeighbridgeWeightsItem(
    grossKgStr: MutableState<String>,
    tareKgStr: MutableState<String>
) {
    // Each field gets weight(1.0f), so with the 8.dp spacing the row is split evenly between the
    // two weights.
    Row(modifier = Modifier
          .fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      // KeyboardType.Number, unlike the Decimal fields for impurity and price, asks for a digits
      // keyboard. It does not restrict input, so pasted text like "1500.5" still lands in
      // grossKgStr.
      OutlinedTextField(value = grossKgStr.value, onValueChange = { grossKgStr.value = it }, modifier =
          Modifier.weight(1.0f), singleLine = true, label = { Text(text = "وزن VEHICLE+LOAD (كجم)",
          style = LocalTextStyle.current) }, keyboardOptions = KeyboardOptions(keyboardType =
          KeyboardType.Number))
      // The tare field mirrors the gross field, with its own state and the same unfiltered
      // number-keyboard input.
      OutlinedTextField(value = tareKgStr.value, onValueChange = { tareKgStr.value = it }, modifier =
          Modifier.weight(1.0f), singleLine = true, label = { Text(text = "وزن VEHICLE (كجم)",
          style = LocalTextStyle.current) }, keyboardOptions = KeyboardOptions(keyboardType =
          KeyboardType.Number))
    }
}
