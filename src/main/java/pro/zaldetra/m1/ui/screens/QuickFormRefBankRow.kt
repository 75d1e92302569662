package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Ref + Bank row of the Quick form: two single-line text fields sharing
 * the row width equally.
 */
@Composable
internal fun QuickFormRefBankRow(ref: MutableState<String>, bank: MutableState<String>) {
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both fields take weight 1f, so each gets half the width left after the 8 dp gap. Every
        // keystroke is written straight into the caller's state.
        OutlinedTextField(
            value         = ref.value,
            onValueChange = { ref.value = it },
            singleLine    = true,
            modifier      = Modifier.weight(1f),
            label         = { Text("Ref") },
        )
        // This weight must stay equal to Ref's; changing only one makes the shares uneven.
        OutlinedTextField(
            value         = bank.value,
            onValueChange = { bank.value = it },
            singleLine    = true,
            modifier      = Modifier.weight(1f),
            label         = { Text("Bank") },
        )
    }
}
