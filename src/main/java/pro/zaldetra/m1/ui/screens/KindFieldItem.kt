/*
 * Renders a single-line, full-width outlined text field inside a lazy list item that shows and
 * edits a kind string held in caller-owned state.
 */
package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class KindFieldItem(
    private val kindInput: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
            // The label lists the expected kinds, but any text is stored as typed, because nothing
            // here checks the value against that list.
            OutlinedTextField(
                value = kindInput.value,
                onValueChange = { kindInput.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("النوع (incident / inspection / reading)") },
                singleLine = true
            )
    }
}
