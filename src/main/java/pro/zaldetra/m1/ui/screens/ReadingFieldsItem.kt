/*
 * Lays out two single-line text fields side by side as a lazy-list item, bound two-way to
 * readingParamInput and readingValueInput, which the caller owns and reads.
 */
package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.ReadingFieldsItem(
    readingParamInput: MutableState<String>,
    readingValueInput: MutableState<String>
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Giving both fields weight(1f) splits the row width left after the 8 dp gap equally
        // between them.
        OutlinedTextField(
            value = readingParamInput.value,
            onValueChange = { readingParamInput.value = it },
            modifier = Modifier.weight(1f),
            label = { Text("المعامل المقاس") },
            singleLine = true
        )
        // Accepts free text like the first field, since nothing here limits the input to numbers.
        OutlinedTextField(
            value = readingValueInput.value,
            onValueChange = { readingValueInput.value = it },
            modifier = Modifier.weight(1f),
            label = { Text("القيمة") },
            singleLine = true
        )
    }
}
