package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

/**
 * Works like the planned-hours field: each edit is kept unfiltered, and the value may be empty or
 * non-numeric, so whoever reads it must parse it.
 */
@Composable
internal fun LazyItemScope.CoActualHoursField(
    coActualHours: MutableState<String>,
) {
    OutlinedTextField(
        value = coActualHours.value,
        onValueChange = { coActualHours.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("ساعات مطبوعة فعلية") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
    )
}
