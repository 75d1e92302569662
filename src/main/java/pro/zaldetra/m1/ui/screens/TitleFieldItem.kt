/*
 * Renders a single-line, full-width outlined text field inside a lazy list item that shows and
 * edits a title string held in caller-owned state.
 */
package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class TitleFieldItem(
    private val titleInput: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
            // Every change replaces titleInput's value, and the submit button reads that same
            // state and clears it after sending.
            OutlinedTextField(
                value = titleInput.value,
                onValueChange = { titleInput.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("عنوان الواقعة") },
                singleLine = true
            )
    }
}
