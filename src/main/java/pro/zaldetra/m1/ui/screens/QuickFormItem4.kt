package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * Edits wbPlate as free text. The field keeps one line, and every edit is written back to the
 * state without any checking.
 */
internal class QuickFormItem4(
    private val wbPlate: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        val text = wbPlate.value
        // The value is stored exactly as typed, with no case change or trimming, so spaces and an
        // empty string reach wbPlate.
        val onValueChange: (String) -> Unit = { wbPlate.value = it }
        val modifier = Modifier.fillMaxWidth()
        val label = ComposableSingletonsQuickScreenKt.lambda11
        OutlinedTextField(
            value = text,
            onValueChange = onValueChange,
            modifier = modifier,
            enabled = true,
            readOnly = false,
            label = label,
            placeholder = null,
            leadingIcon = null,
            trailingIcon = null,
            prefix = null,
            suffix = null,
            supportingText = null,
            isError = false,
            singleLine = true,
            interactionSource = null
        )
    }
}
