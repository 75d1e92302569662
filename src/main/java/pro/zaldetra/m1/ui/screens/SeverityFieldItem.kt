/*
 * Renders a single-line, full-width outlined text field inside a lazy list item that shows and
 * edits a severity string held in caller-owned state.
 */
package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class SeverityFieldItem(
    private val severityInput: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
            // The label names four levels, but input is not restricted to them: "urgent" or an
            // empty string is stored unchanged.
            OutlinedTextField(
                value = severityInput.value,
                onValueChange = { severityInput.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("الخطورة (low / medium / high / critical)") },
                singleLine = true
            )
    }
}
