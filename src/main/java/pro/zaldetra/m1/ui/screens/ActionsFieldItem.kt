/*
 * Shows one full-width outlined text field as a lazy-list item; each edit is written back into the
 * caller-owned actionsInput state, which keeps the text across recompositions.
 */
package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.ActionsFieldItem(actionsInput: MutableState<String>) {
    OutlinedTextField(
        value = actionsInput.value,
        onValueChange = { actionsInput.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("الإجراءات المتخذة") }
    )
}
