/*
 * Renders a decline panel for an incoming call, made of a header with a close button, one tappable
 * row per quick reason, and a free-text reason field. All state comes from the caller as
 * MutableState, so this composable never owns it. The close button only clears showDeclineDrawer.
 * Either decline path first stops and releases the shared mediaPlayer, sets it to null, and then
 * calls onDecline with the chosen reason.
 */
package pro.zaldetra.m1.ui.components

import android.media.MediaPlayer
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import pro.zaldetra.m1.data.IncomingCallSession
import pro.zaldetra.m1.ui.theme.Emerald600
import pro.zaldetra.m1.ui.theme.Rose600

// Content of the decline drawer shown inside the dialog's AnimatedVisibility
@Composable
fun AnimatedVisibilityScope.IncomingCallDecline(
    onDecline: (reason: String) -> Unit,
    showDeclineDrawer: MutableState<Boolean>,
    mediaPlayer: MutableState<MediaPlayer?>,
    customReason: MutableState<String>
) {

        // Items in the panel are spaced 8dp apart. The send button is added at the bottom only
        // while the custom text is non-blank.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Color(0xFF1E293B),
                    shape = RoundedCornerShape(16.dp)
                )
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
            // Header with close button
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "اختر سبب الاعتذار:",
                    color = Color.LightGray,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Closing only flips showDeclineDrawer to false. It neither calls onDecline nor
                // touches mediaPlayer, so any playing sound continues after the drawer hides.
                IconButton(
                    onClick = { showDeclineDrawer.value = false },
                    modifier = Modifier.size(24.dp)
                ) {
                    CallDeclineIcon()
                }
            }
            // Builds one full-width clickable Surface per entry. Each reason is passed to
            // onDecline exactly as stored, with no trimming.
            QUICK_DECLINE_REASONS.forEach { reason ->
                Surface(
                    modifier = Modifier.fillMaxWidth().clickable {
                        // Playback is stopped before onDecline runs. Nulling the state makes later
                        // taps skip the player through the safe calls. Any exception is swallowed,
                        // so the decline still goes ahead.
                        try { mediaPlayer.value?.stop(); mediaPlayer.value?.release(); mediaPlayer.value = null } catch (_: Exception) {}
                        onDecline(reason)
                    },
                    shape = RoundedCornerShape(10.dp),
                    color = Color(0xFF334155)
                ) {
                    QuickDeclineReasonLabel(reason)
                }
            }
            // Custom reason
            OutlinedTextField(
                value = customReason.value,
                onValueChange = { customReason.value = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = LocalTextStyle.current.copy(color = Color.White, fontSize = 12.sp),
                placeholder = { CustomReasonPlaceholder() },
                singleLine = true
            )
            // isNotBlank keeps the button hidden for empty or whitespace-only input such as "   ".
            // This means a blank custom reason can never be sent.
            if (customReason.value.isNotBlank()) {
                // Uses the same stop, release and null sequence as the quick rows. It then sends
                // the trimmed text, so " busy " arrives as "busy".
                Button(
                    onClick = {
                        try { mediaPlayer.value?.stop(); mediaPlayer.value?.release(); mediaPlayer.value = null } catch (_: Exception) {}
                        onDecline(customReason.value.trim())
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Rose600)
                ) { SendButtonLabel() }
            }
        }
}

val QUICK_DECLINE_REASONS = listOf(
    "في اجتماع الآن، سأعاود الاتصال",
    "في الموقع وصعب الرد، أرسل رسالة",
    "أقود الآن، سأتصل بعد قليل",
)

@Composable
private fun CallDeclineIcon() {
    Icon(
        Icons.Default.Close,
        contentDescription = "إغلاق",
        tint = Color.LightGray,
        modifier = Modifier.size(16.dp)
    )
}

@Composable
private fun QuickDeclineReasonLabel(reason: String) {
    Text(reason, modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp), color = Color.White, fontSize = 12.sp)
}

@Composable
private fun CustomReasonPlaceholder() {
    Text("أو اكتب سبباً آخر…", color = Color.Gray, fontSize = 12.sp)
}

@Composable
private fun SendButtonLabel() {
    Text("إرسال الاعتذار", color = Color.White, fontWeight = FontWeight.Bold)
}

/**
 * A call ringing on this device, over any screen: the ringtone plays until it is answered or
 * declined, and declining opens the reasons drawer.
 */
@Composable
fun IncomingCallDialog(call: IncomingCallSession, onAnswer: () -> Unit, onDecline: (String) -> Unit) {
    val context = LocalContext.current
    val mediaPlayer = remember {
        mutableStateOf(runCatching {
            MediaPlayer.create(context, android.provider.Settings.System.DEFAULT_RINGTONE_URI)?.apply { isLooping = true; start() }
        }.getOrNull())
    }
    DisposableEffect(Unit) {
        onDispose { runCatching { mediaPlayer.value?.release() }; mediaPlayer.value = null }
    }
    val showDeclineDrawer = remember { mutableStateOf(false) }
    val customReason = remember { mutableStateOf("") }
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp).background(Color(0xFF0F172A), RoundedCornerShape(20.dp)).padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(if (call.isVideo) "مكالمة فيديو واردة" else "مكالمة واردة", color = Color.LightGray, fontSize = 12.sp)
            Text(call.callerName, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            call.callerRole?.takeIf { it.isNotBlank() }?.let { Text(it, color = Color.LightGray, fontSize = 12.sp) }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(
                    onClick = { showDeclineDrawer.value = true },
                    colors = ButtonDefaults.buttonColors(containerColor = Rose600)
                ) { Text("رفض المكالمة", color = Color.White) }
                Button(
                    onClick = {
                        try { mediaPlayer.value?.stop(); mediaPlayer.value?.release(); mediaPlayer.value = null } catch (_: Exception) {}
                        onAnswer()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Emerald600)
                ) { Text("رد", color = Color.White) }
            }
            androidx.compose.animation.AnimatedVisibility(visible = showDeclineDrawer.value) {
                IncomingCallDecline(onDecline, showDeclineDrawer, mediaPlayer, customReason)
            }
        }
    }
}
