package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Instances serve directly as lazy list item content. The values live in the caller's
 * MutableState, so they are not reset when the item scrolls away.
 */
internal class QuickFormGrossTareRow(
    private val wbGrossKg: MutableState<String>,
    private val wbTareKg: MutableState<String>
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // KeyboardType.Number only picks the soft keyboard. Any text, including empty or
            // non-numeric, still reaches the state, so readers must parse it.
            OutlinedTextField(
                value = wbGrossKg.value,
                onValueChange = { x -> wbGrossKg.value = x },
                modifier = Modifier.weight(1f),
                label = grossKgLabel,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
            OutlinedTextField(
                value = wbTareKg.value,
                onValueChange = { x -> wbTareKg.value = x },
                modifier = Modifier.weight(1f),
                label = tareKgLabel,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
        }
    }
}
