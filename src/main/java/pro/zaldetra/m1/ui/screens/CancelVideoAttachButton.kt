/*
 * Renders a gray text button whose click hides the video attach dialog by setting the shared
 * visibility state to false.
 */
package pro.zaldetra.m1.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

internal class CancelVideoAttachButton(
    private val showVideoAttachDialogState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // The lambda is built once per composition slot, so recompositions pass the same click
        // handler.
        val onClick = remember { { showVideoAttachDialogState.value = false } }
        TextButton(onClick = onClick) { Text("إلغاء", color = Color.Gray) }
    }
}
