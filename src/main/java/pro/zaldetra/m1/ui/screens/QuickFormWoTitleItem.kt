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
 * The caller owns this state, and edits are kept verbatim with no trimming or emptiness check.
 */
@Composable
internal fun LazyItemScope.QuickFormWoTitleItem(woTitle: MutableState<String>) {
    // singleLine keeps the title field one line tall.
    OutlinedTextField(
        value = woTitle.value,
        onValueChange = { woTitle.value = it },
        label = { Text(stringResource(R.string.quick_wo_title_label)) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}
