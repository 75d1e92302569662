/*
 * Draws a single-line, full-width search box bound to a shared query state. Each keystroke writes
 * straight into that state, and the trailing clear icon reads and resets the same state.
 */
package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.SearchField(searchQuery: MutableState<String>) {
    // The field keeps no local copy of its text. Its value is read from searchQuery on each
    // recomposition, so any other write to searchQuery also changes what the field shows.
    OutlinedTextField(
        value = searchQuery.value,
        onValueChange = { searchQuery.value = it },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("بحث") },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
        trailingIcon = { SearchClearIcon(searchQuery) },
        singleLine = true,
        shape = RoundedCornerShape(12.dp)
    )
}
