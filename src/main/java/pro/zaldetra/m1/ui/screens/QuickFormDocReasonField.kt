package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class QuickFormDocReasonField(
    private val docReason: MutableState<String>
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // singleLine keeps the field one line high. Text is stored untrimmed, so leading or
        // trailing spaces reach docReason as typed.
        OutlinedTextField(
            value = docReason.value,
            onValueChange = { x -> docReason.value = x },
            modifier = Modifier.fillMaxWidth(),
            label = docReasonLabel,
            singleLine = true
        )
    }
}
