/*
 * Supplies the trailing clear button for a search field. Tapping it empties the shared query,
 * which removes the button itself on the next recomposition.
 */
package pro.zaldetra.m1.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Shown only while there is text to clear.
@Composable
internal fun SearchClearIcon(searchQuery: MutableState<String>) {
    if (searchQuery.value.length > 0) {
        IconButton(
            onClick = { searchQuery.value = "" },
            content = { Icon(Icons.Default.Clear, contentDescription = null) }
        )
    }
}
