/*
 * Renders a gray text button that closes the print receipt view by setting the shared active
 * message to null, which means no receipt is active.
 */
package pro.zaldetra.m1.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import pro.zaldetra.m1.data.TeamMessage

internal class ClosePrintReceiptButton(
    private val activePrintReceiptMsgState: MutableState<TeamMessage?>
) {
    @Composable
    operator fun invoke() {
        // Built once without keys, so the handler keeps the state object it first captured.
        val onClick = remember {
            { activePrintReceiptMsgState.value = null }
        }
        TextButton(onClick = onClick) { Text("إغلاق", color = Color.Gray) }
    }
}
