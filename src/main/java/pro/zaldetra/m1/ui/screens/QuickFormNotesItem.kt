package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

private class QuickFormNotesItem(
    private val qcNotes: MutableState<String>,
) {
    @Composable 
    fun LazyItemScope.Content() {
        // Each keystroke writes straight into the shared qcNotes state, untrimmed, so whoever owns
        // that state sees the text exactly as typed.
        OutlinedTextField(value = qcNotes.value, onValueChange = { qcNotes.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Notes") }, singleLine = true)
    }
}
