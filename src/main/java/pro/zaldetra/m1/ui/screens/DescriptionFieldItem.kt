/*
 * Renders a full-width outlined text field for use inside a lazy list item, showing and editing a
 * string state owned by the caller.
 */
package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class DescriptionFieldItem(
    private val descInput: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
            // Each edit is written straight into descInput, so the caller's state holds the latest
            // text; singleLine is not set, so the field accepts line breaks.
            OutlinedTextField(
                value = descInput.value,
                onValueChange = { descInput.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("الوصف") }
            )
    }
}
