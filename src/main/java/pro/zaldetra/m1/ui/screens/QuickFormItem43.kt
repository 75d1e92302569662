package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType

/**
 * Edits docQty as free text with its own label. The value stays a String, so its reader must parse
 * it and handle an empty or non-numeric entry.
 */
internal class QuickFormItem43(
    private val docQty: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        val text = docQty.value
        // Every keystroke is stored unchanged. Nothing here trims, filters or checks the text, so
        // a pasted value may contain characters other than digits.
        val onValueChange: (String) -> Unit = { docQty.value = it }
        val modifier = Modifier.fillMaxWidth()
        val label = ComposableSingletonsQuickScreenKt.lambda42
        // KeyboardType.Number only asks for a numeric keyboard and does not restrict the text. The
        // other options are left unspecified, so the defaults apply.
        val keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Unspecified,
            keyboardType = KeyboardType.Number,
            imeAction = ImeAction.Unspecified
        )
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
            keyboardOptions = keyboardOptions,
            singleLine = false,
            interactionSource = null
        )
    }
}
