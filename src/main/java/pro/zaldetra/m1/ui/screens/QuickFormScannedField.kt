package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class QuickFormScannedField(
    private val scannedText: MutableState<String>
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Unlike the other fields, this one is not singleLine. It grows past its 100dp minimum
        // with no upper bound, and user edits overwrite scannedText.
        OutlinedTextField(
            value = scannedText.value,
            onValueChange = { x -> scannedText.value = x },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 100.dp),
            label = scannedTextLabel
        )
    }
}
