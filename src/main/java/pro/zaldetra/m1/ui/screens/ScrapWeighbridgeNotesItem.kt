/*
 * Provides a full-width, single-line outlined text field as a lazy-list item for free-text notes,
 * writing each edit straight into the caller-owned notes state.
 */
package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.ScrapWeighbridgeNotesItem(notes: MutableState<String>) {
    // No KeyboardOptions are given, so the default text keyboard is used, and singleLine keeps the
    // notes on one line.
    OutlinedTextField(value = notes.value, onValueChange = { notes.value = it }, modifier = Modifier
          .fillMaxWidth(), singleLine = true, label = { Text(text = "ملاحظات", style =
          LocalTextStyle.current) })
}
