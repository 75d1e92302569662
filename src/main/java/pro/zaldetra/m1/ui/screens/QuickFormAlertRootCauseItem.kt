package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

private class QuickFormAlertRootCauseItem(
    private val alertRootCause: MutableState<String>,
) {
    @Composable 
    fun LazyItemScope.Content() {
        // Edits go straight into alertRootCause with no trimming or checks, so an empty string
        // stays possible and must be handled by whoever reads it.
        OutlinedTextField(value = alertRootCause.value, onValueChange = { alertRootCause.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Root Cause") }, singleLine = true)
    }
}
