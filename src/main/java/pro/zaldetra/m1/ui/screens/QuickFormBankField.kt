package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * Every keystroke writes the raw text into bank. The caller owns that state, so it outlives this
 * item's composition.
 */
internal class QuickFormBankField(
    private val bank: MutableState<String>
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        OutlinedTextField(
            value = bank.value,
            onValueChange = { x -> bank.value = x },
            modifier = Modifier.fillMaxWidth(),
            label = bankLabel,
            singleLine = true
        )
    }
}
