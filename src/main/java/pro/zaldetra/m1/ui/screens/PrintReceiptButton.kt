/*
 * Renders an amber button that ends the print receipt flow with a state reset and a notice. A
 * click sets the shared active receipt message to null and then shows a long toast saying the
 * print command was sent. The click only resets state and shows the toast.
 */
package pro.zaldetra.m1.ui.screens

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import pro.zaldetra.m1.data.TeamMessage
import pro.zaldetra.m1.ui.theme.Amber500

internal class PrintReceiptButton(
    private val context: Context,
    private val activePrintReceiptMsgState: MutableState<TeamMessage?>
) {
    @Composable
    operator fun invoke() {
        // Keyed on context so the toast uses the current context. The state object stays the one
        // captured when the lambda was first built.
        val onClick = remember(context) {
            {
                // The receipt message is cleared before the long toast is shown, the same reset
                // ClosePrintReceiptButton does.
                activePrintReceiptMsgState.value = null
                // The toast is built and shown inside the click, so it runs once per tap.
                android.widget.Toast.makeText(
                    context,
                    "تم إرسال أمر الطباعة إلى طابعة المستندات / تصدير PDF",
                    android.widget.Toast.LENGTH_LONG
                ).show()
            }
        }
        Button(
            onClick = onClick,
            colors = ButtonDefaults.buttonColors(containerColor = Amber500)
        ) {
            Text("دمج الفواتير داخل ملف PDF", color = Color.Black, fontWeight = FontWeight.ExtraBold)
        }
    }
}
