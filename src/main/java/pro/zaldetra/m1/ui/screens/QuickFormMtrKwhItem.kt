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
 * Raw text is stored on every change, so an empty or partly typed reading is possible.
 */
@Composable
internal fun LazyItemScope.QuickFormMtrKwhItem(mtrKwh: MutableState<String>) {
    // The number keyboard is a hint only; it does not filter pasted or hardware input.
    OutlinedTextField(
        value = mtrKwh.value,
        onValueChange = { mtrKwh.value = it },
        label = { Text(stringResource(R.string.quick_mtr_kwh_label)) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier.fillMaxWidth(),
    )
}
