/*
 * Renders an amber record button for the video attach dialog. Each click first closes the dialog,
 * then checks CAMERA and RECORD_AUDIO at runtime. It calls onSendVideoClip with a fixed caption
 * only when both permissions are granted. Otherwise it launches a request for both through the
 * caller's multi-permission launcher, and the caller handles the result.
 */
package pro.zaldetra.m1.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import pro.zaldetra.m1.ui.theme.Amber500

internal class RecordVideoButton(
    private val context: Context,
    private val onSendVideoClip: (String) -> Unit,
    private val callPermissionsLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    private val showVideoAttachDialogState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // The keys cover the captured values that can change. The dialog state is read through the
        // reference captured when the lambda was built.
        val onClick = remember(context, onSendVideoClip, callPermissionsLauncher) {
            {
                // The dialog is hidden before the check, so it closes whether the clip is sent or
                // permissions are requested.
                showVideoAttachDialogState.value = false
                val hasCamera = androidx.core.content.ContextCompat.checkSelfPermission(
                    context,
                    android.Manifest.permission.CAMERA
                ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                val hasAudio = androidx.core.content.ContextCompat.checkSelfPermission(
                    context,
                    android.Manifest.permission.RECORD_AUDIO
                ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                // Both are needed; for example, camera granted but audio denied still takes the
                // request branch.
                if (hasCamera && hasAudio) {
                    onSendVideoClip("فيديو توثيق فحص عينات الشحنة ومطابقة بوليصة النقل")
                } else {
                    // Both permissions are always requested together, even when one of them is
                    // already granted.
                    callPermissionsLauncher.launch(
                        arrayOf(
                            android.Manifest.permission.CAMERA,
                            android.Manifest.permission.RECORD_AUDIO
                        )
                    )
                }
            }
        }
        Button(
            onClick = onClick,
            colors = ButtonDefaults.buttonColors(containerColor = Amber500)
        ) {
            Text("تسجيل الفيديو", color = Color.Black, fontWeight = FontWeight.ExtraBold)
        }
    }
}
