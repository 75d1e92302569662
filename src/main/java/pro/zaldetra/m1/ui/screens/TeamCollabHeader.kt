/*
 * Draws the header of the team coordination screen: a title block with action buttons, a
 * horizontally scrolling strip of channel cards, and a strip of operation filter chips. The header
 * keeps no state of its own. Each tap is sent up through a callback or written into a MutableState
 * flag that the caller owns. The highlighted channel and chip are read back from AppUiState on the
 * next recomposition. The video-call button goes through requestCallPermissionsAndStart, which
 * either starts the call at once or stores the participant in pendingCallParticipant before asking
 * for permissions, so the code that handles the launcher result can find it there.
 */
package pro.zaldetra.m1.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.PeopleAlt
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.zaldetra.m1.data.TeamChannel
import pro.zaldetra.m1.ui.AppUiState
import pro.zaldetra.m1.ui.theme.Amber500
import pro.zaldetra.m1.ui.theme.Emerald600

/**
 * The dialog flags arrive as MutableState, so a button press only flips a flag, and showing or
 * hiding the dialog is up to whoever reads it. context is used only for the permission check, and
 * currentRole only decides whether the direct-chat button appears.
 */
@Composable
internal fun TeamCollabHeader(
    visibleChannels: List<TeamChannel>,
    state: AppUiState,
    onSelectChannel: (String) -> Unit,
    currentRole: String,
    context: Context,
    onStartVideoCall: (String) -> Unit,
    callPermissionsLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    showTeamDirectoryDialog: MutableState<Boolean>,
    showDirectChatDialogState: MutableState<Boolean>,
    pendingCallParticipant: MutableState<String?>,
    onSetOperationFilter: (String) -> Unit
) {
    Column(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The title column takes weight(1f), so long titles shrink or wrap instead of pushing the
        // buttons. With SpaceBetween, the buttons stay at the far edge at their full 36dp.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("غرف التنسيق الميداني والعمليات", style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
                Text("تواصل لحظي، قنوات اختصاص، توثيق الكاميرا ومكالمات فيديو", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // This sets the flag to true and nothing in this header sets it back, so closing
                // the directory dialog has to be done by the code that reads
                // showTeamDirectoryDialog.
                IconButton(
                    onClick = { showTeamDirectoryDialog.value = true },
                    modifier = Modifier.size(36.dp).clip(CircleShape).background(Color(0xFF3B82F6).copy(alpha = 0.15f))
                ) {
                    Icon(Icons.Default.PeopleAlt, contentDescription = "دليل التواصل والاختصاصات", tint = Color(0xFF1E66F5), modifier = Modifier.size(18.dp))
                }
                Spacer(modifier = Modifier.width(6.dp))
                // Direct messaging is only offered to senior management roles.
                if (currentRole in listOf("OWNER", "CFO", "GENERAL_MANAGER")) {
                    // The role match is exact and case-sensitive, so "owner" or any unlisted role
                    // hides this button. The spacer after it is inside the same branch, so the gap
                    // before the video button stays at 6dp either way.
                    IconButton(
                        onClick = { showDirectChatDialogState.value = true },
                        modifier = Modifier.size(36.dp).clip(CircleShape).background(Amber500.copy(alpha = 0.15f))
                    ) {
                        Icon(Icons.Default.ChatBubble, contentDescription = "مراسلة مباشرة", tint = Amber500, modifier = Modifier.size(16.dp))
                    }
                    Spacer(modifier = Modifier.width(6.dp))
                }
                // The participant is a fixed literal, so this button always calls the same person.
                // The permission check runs again on every tap, because a permission can be
                // revoked between taps.
                IconButton(
                    onClick = { requestCallPermissionsAndStart(context, onStartVideoCall, callPermissionsLauncher, pendingCallParticipant, "م. سامر حداد (مسؤول الموقع الميداني)") },
                    modifier = Modifier.size(36.dp).clip(CircleShape).background(Emerald600.copy(alpha = 0.15f))
                ) {
                    Icon(Icons.Default.Videocam, contentDescription = "مكالمة فيديو", tint = Emerald600, modifier = Modifier.size(18.dp))
                }
            }
        }

        Spacer(modifier = Modifier.height(10.dp))
        // Cards are keyed by channel id, so ids must be unique within visibleChannels; a duplicate
        // id makes LazyRow throw. An empty list draws an empty strip, and the filter row below
        // still shows.
        LazyRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(visibleChannels.size, key = { visibleChannels[it].id }) { index ->
                val channel = visibleChannels[index]
                // At most one card is highlighted. If selectedChannelId matches no visible id, every
                // card shows as inactive.
                val active = state.selectedChannelId == channel.id
                // Only these four ids get their own icon. Any other id, including a newly added
                // channel, falls back to the forum icon.
                val channelIcon = when (channel.id) {
                    "purchases" -> Icons.Default.ShoppingCart
                    "fleet" -> Icons.Default.LocalShipping
                    "maintenance" -> Icons.Default.Build
                    "safety" -> Icons.Default.Security
                    else -> Icons.Default.Forum
                }
                // The card has a fixed size of 145 by 54dp, so long names and categories are cut
                // by maxLines = 1 rather than growing the card. A tap only reports the id. The
                // highlight moves once the caller updates state.selectedChannelId.
                Card(
                    modifier = Modifier
                        .width(145.dp)
                        .height(54.dp)
                        .clickable { onSelectChannel(channel.id) },
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = if (active) Color(0xFF1E66F5).copy(alpha = 0.12f) else MaterialTheme.colorScheme.surface
                    ),
                    border = BorderStroke(1.dp, if (active) Color(0xFF1E66F5) else MaterialTheme.colorScheme.outline)
                ) {
                    Row(
                        modifier = Modifier.fillMaxSize().padding(horizontal = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Icon(channelIcon, contentDescription = null, tint = if (active) Color(0xFF1E66F5) else MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(16.dp))
                        Spacer(modifier = Modifier.width(6.dp))
                        // weight(1f) gives the text the width left after the icon, the spacer, and
                        // the lock badge when it is present. That keeps the badge from being
                        // pushed off the card.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(channel.name, color = if (active) Color(0xFF1E66F5) else MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.ExtraBold), maxLines = 1)
                            Text(channel.category, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, maxLines = 1)
                        }
                        // members is compared as exact text against one literal. Every other value
                        // shows the badge, whatever it contains.
                        if (channel.members != "عام") {
                            Box(modifier = Modifier.clip(CircleShape).background(Amber500.copy(alpha = 0.2f)).padding(horizontal = 5.dp, vertical = 1.dp)) {
                                Text("مقفل", style = MaterialTheme.typography.labelSmall.copy(fontSize = 7.5.sp, color = Amber500))
                            }
                        }
                    }
                }
            }
        }
        
        Spacer(modifier = Modifier.height(6.dp))
        // The label comes first and the chip strip fills the remaining width. Chips that do not
        // fit scroll horizontally, while the label stays fixed.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text("فلترة:", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(start = 2.dp, end = 6.dp))
            // The first element of each pair is the key sent to onSetOperationFilter and compared
            // with selectedOperationFilter. The second is only the label. A new filter needs a key
            // that the state side recognises.
            val filterItems = listOf(
                "ALL" to "الكل",
                "SO" to "أوامر التوريد (SO)",
                "PO" to "أوامر الشراء (PO)",
                "GRN" to "الاستلام (GRN)",
                "INV" to "الفواتير"
            )
            // These items have no key, so each chip is identified by its position. Reordering
            // filterItems moves chips between slots instead of moving the same chip.
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                items(filterItems.size) { idx ->
                    val item = filterItems[idx]
                    // If selectedOperationFilter holds a value outside these keys, no chip is
                    // highlighted.
                    val isActive = state.selectedOperationFilter == item.first
                    // The modifier order matters here. Clip, background, border and clickable all
                    // come before padding, so the tinted area, the outline and the touch target
                    // all include the 10dp side padding. Example: tapping the PO chip calls
                    // onSetOperationFilter("PO"), and the chip is only drawn active after
                    // state.selectedOperationFilter becomes "PO".
                    Box(
                        modifier = Modifier
                            .wrapContentWidth()
                            .height(26.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (isActive) Color(0xFF1E66F5).copy(alpha = 0.12f) else Color.Transparent)
                            .border(1.dp, if (isActive) Color(0xFF1E66F5) else MaterialTheme.colorScheme.outline, RoundedCornerShape(8.dp))
                            .clickable { onSetOperationFilter(item.first) }
                            .padding(horizontal = 10.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(item.second, color = if (isActive) Color(0xFF1E66F5) else MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.ExtraBold))
                    }
                }
            }
        }
    }
}

/**
 * Starts the call at once when camera and microphone are granted; otherwise keeps the participant
 * for the launcher's result, which starts the call once both are granted.
 */
internal fun requestCallPermissionsAndStart(
    context: Context,
    onStartVideoCall: (String) -> Unit,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    pendingCallParticipant: MutableState<String?>,
    participant: String,
) {
    // Both permissions are asked for in one launch, so the launcher's result map has an entry for
    // each of them.
    val needed = arrayOf(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO)
    // all is true only when every entry is granted. If the camera was granted earlier but the
    // microphone was not, the code takes the else branch and both are requested again. The system
    // reports the already-granted one as granted without asking the user.
    if (needed.all { androidx.core.content.ContextCompat.checkSelfPermission(context, it) == android.content.pm.PackageManager.PERMISSION_GRANTED }) {
        onStartVideoCall(participant)
    } else {
        // The participant is stored before the launch so that it is already in place when the
        // result comes back. A second tap before then overwrites it with the newer participant.
        pendingCallParticipant.value = participant
        launcher.launch(needed)
    }
}
