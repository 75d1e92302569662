/*
 * Composable text button that leaves signing mode by clearing the shared active message id.
 */
package pro.zaldetra.m1.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class CancelSignButton(private val activeSignOperationMsgId: MutableState<String?>) {
  @Composable
  operator fun invoke() {
    // Writing null makes every reader of this state see that no message is in signing mode.
    TextButton(
        onClick = { activeSignOperationMsgId.value = null },
        content = { androidx.compose.material3.Text("إلغاء الوضع") },
    )
  }
}
