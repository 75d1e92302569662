/*
 * Renders a full-width, single-line outlined text field as a lazy-list item, showing the caller's
 * driverName state and writing every edit back into it unchanged, so the caller owns the text.
 */
package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.ScrapWeighbridgeDriverNameItem(driverName: MutableState<String>) {
    // No trimming or validation happens here, so empty or whitespace-only text reaches driverName
    // as typed.
    OutlinedTextField(value = driverName.value, onValueChange = { driverName.value = it }, modifier = Modifier
          .fillMaxWidth(), singleLine = true, label = { Text(text = "الاسم", style = LocalTextStyle.current) })
}
