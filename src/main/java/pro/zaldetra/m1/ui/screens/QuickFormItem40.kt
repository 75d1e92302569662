package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * Edits docReason as free text on a single line. Any content is accepted, including an empty
 * string.
 */
internal class QuickFormItem40(
    private val docReason: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        val text = docReason.value
        // Each edit replaces docReason with the raw text. Nothing here trims it or limits its
        // length.
        val onValueChange: (String) -> Unit = { docReason.value = it }
        val modifier = Modifier.fillMaxWidth()
        val label = ComposableSingletonsQuickScreenKt.lambda41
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
