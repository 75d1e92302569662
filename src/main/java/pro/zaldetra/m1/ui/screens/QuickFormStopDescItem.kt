package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import pro.zaldetra.m1.R

/**
 * Each edit is written straight into the caller-owned state, so blank or padded text reaches the
 * reader unchanged.
 */
@Composable
internal fun LazyItemScope.QuickFormStopDescItem(stopDesc: MutableState<String>) {
    // singleLine stops the row growing inside the list.
    OutlinedTextField(
        value = stopDesc.value,
        onValueChange = { stopDesc.value = it },
        label = { Text(stringResource(R.string.quick_description_label)) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}
