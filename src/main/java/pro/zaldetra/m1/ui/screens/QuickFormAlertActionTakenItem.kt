package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

private class QuickFormAlertActionTakenItem(
    private val alertActionTaken: MutableState<String>,
) {
    @Composable 
    fun LazyItemScope.Content() {
        // Edits go straight into alertActionTaken with no trimming or checks, so an empty string
        // stays possible and must be handled by whoever reads it.
        OutlinedTextField(value = alertActionTaken.value, onValueChange = { alertActionTaken.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Action Taken") }, singleLine = true)
    }
}
