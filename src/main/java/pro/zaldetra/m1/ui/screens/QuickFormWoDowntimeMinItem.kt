package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import pro.zaldetra.m1.R

/**
 * The value stays text; converting it to a number, including the empty and non-numeric cases, is
 * left to the caller.
 */
@Composable
internal fun LazyItemScope.QuickFormWoDowntimeMinItem(woDowntimeMin: MutableState<String>) {
    // The numeric keyboard narrows typing but never guarantees digits-only content.
    OutlinedTextField(
        value = woDowntimeMin.value,
        onValueChange = { woDowntimeMin.value = it },
        label = { Text(stringResource(R.string.quick_wo_downtime_label)) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier.fillMaxWidth(),
    )
}
