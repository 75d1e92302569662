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
 * Each edit goes straight into the caller-owned state with no trimming or length limit.
 */
@Composable
internal fun LazyItemScope.QuickFormStopReasonItem(stopReason: MutableState<String>) {
    // singleLine keeps this row one line tall inside the list.
    OutlinedTextField(
        value = stopReason.value,
        onValueChange = { stopReason.value = it },
        label = { Text(stringResource(R.string.quick_reason_label)) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}
