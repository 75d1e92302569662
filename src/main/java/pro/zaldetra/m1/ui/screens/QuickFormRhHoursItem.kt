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
 * Every keystroke goes unfiltered into the caller's state, so whoever reads it must handle empty
 * or non-numeric text.
 */
@Composable
internal fun LazyItemScope.QuickFormRhHoursItem(rhHours: MutableState<String>) {
    // The decimal keyboard is only a hint, and pasted text bypasses it.
    OutlinedTextField(
        value = rhHours.value,
        onValueChange = { rhHours.value = it },
        label = { Text(stringResource(R.string.quick_rh_hours_label)) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        modifier = Modifier.fillMaxWidth(),
    )
}
