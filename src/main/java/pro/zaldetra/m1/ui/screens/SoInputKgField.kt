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
 * Stores each edit unfiltered. Number asks for a digits-only keyboard, but only as a hint, so the
 * value may be empty or non-numeric when read.
 */
@Composable
internal fun LazyItemScope.SoInputKgField(
    soInputKg: MutableState<String>,
) {
    OutlinedTextField(
        value = soInputKg.value,
        onValueChange = { soInputKg.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("كمية الداخل تامّ (كجم)") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
}
