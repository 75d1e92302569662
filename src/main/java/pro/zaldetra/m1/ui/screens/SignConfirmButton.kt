/*
 * Composable button that turns the typed signer name and phone into a signature text and stores it
 * under the target message id. It then ends signing mode and shows a confirmation toast. All the
 * state is passed in by the caller, so other readers see these writes.
 */
package pro.zaldetra.m1.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import pro.zaldetra.m1.ui.theme.Amber500

class SignConfirmButton(
    private val targetMsgId: String,
    private val context: Context,
    private val signerName: MutableState<String>,
    private val signerPhoneOrId: MutableState<String>,
    private val signedMessages: MutableState<Map<String, String>>,
    private val activeSignOperationMsgId: MutableState<String?>,
) {
  @Composable
  operator fun invoke() {
    // A blank name falls back to a default label, and a blank phone is left out. For example, name
    // Ali with phone 555 gives "Ali (555)". The map is replaced with a new one, and any earlier
    // signature for the same id is overwritten.
    Button(
        onClick = {
          val name = signerName.value.takeIf { it.isNotBlank() } ?: "السائق / المستلم الميداني"
          val phone = signerPhoneOrId.value.takeIf { it.isNotBlank() } ?: ""
          val signatureRecord =
              "$name ${if (phone.isNotBlank()) "($phone)" else ""}"

          signedMessages.value += (targetMsgId to signatureRecord)
          activeSignOperationMsgId.value = null
          Toast.makeText(
                  context,
                  "تم حفظ توقيع المستلم بنجاح واعتماد إيصال التسليم",
                  Toast.LENGTH_SHORT,
              )
              .show()
        },
        colors = ButtonDefaults.buttonColors(containerColor = Amber500),
        content = { androidx.compose.material3.Text("حفظ الإمضاء الإلكتروني للمسؤول") },
    )
  }
}
