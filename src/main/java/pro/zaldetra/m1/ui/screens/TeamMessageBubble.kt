/*
 * Renders one team chat message as a vertical stack inside a single padded column: an optional
 * operation header, an optional shared document card, the content chosen by message.type, and an
 * optional operation card. TeamMessageBubble receives the message along with flags and callbacks
 * its caller has already worked out. It reads message fields only to decide which sections appear
 * and what text they show. Each private composable below draws one section. The only state kept
 * across recompositions is the decoded picture that ChatImageBubble holds per URI through
 * produceState. Every tap in this file goes to a caller-supplied callback, so all side effects
 * stay with the caller.
 */
package pro.zaldetra.m1.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.zaldetra.m1.data.DocCardData
import pro.zaldetra.m1.data.TeamMessage
import pro.zaldetra.m1.ui.OperationDetails

/**
 * Holds everything one team chat bubble needs: the message, the flags and the callbacks. It makes
 * no decisions of its own beyond layout. Permission and state flags such as authorized or
 * isApproved arrive already worked out.
 */
internal class TeamMessageBubble(
    private val message: TeamMessage,
    private val onViewImage: (String) -> Unit,
    private val onPlayVideo: () -> Unit,
    private val hasOp: Boolean,
    private val onCardAction: (String, String, String, DocCardData) -> Unit,
    private val onPlayVoice: () -> Unit,
    private val isPlayingVoice: Boolean,
    private val signerName: String?,
    private val details: OperationDetails,
    private val authorized: Boolean,
    private val assignedRole: String,
    private val onReject: () -> Unit,
    private val onOpenDocument: () -> Unit,
    private val onRequestAction: () -> Unit,
    private val isRejected: Boolean,
    private val isApproved: Boolean,
    private val isReceived: Boolean,
    private val detectedType: String,
    private val detectedCode: String,
    private val onApprove: () -> Unit,
    private val onReceive: () -> Unit,
    private val onSign: () -> Unit,
    private val onPrint: () -> Unit,
) {
    /**
     * Lets an instance be called like a composable function, so it must be invoked from
     * composition. Sections always stack in this order: header, shared card, content by type,
     * operation card.
     */
    @Composable
    operator fun invoke() {
        // The 10 dp padding applies to every section together, not to each section separately.
        Column(modifier = Modifier.padding(10.dp)) {
            // Header for operation types
            if (message.operationType != null && message.operationCode != null) {
                // Shown only when both operationType and operationCode are set. If just one of
                // them is set, no header appears.
                Surface(
                    modifier = Modifier.padding(bottom = 6.dp),
                    shape = RoundedCornerShape(6.dp),
                    color = pro.zaldetra.m1.ui.theme.Amber500.copy(alpha = 0.18f)
                ) {
                    // The label prints both fields through a string template, so the null check
                    // above is what stops either one from appearing as the literal text null.
                    OperationHeaderLabel(message)
                }
            }

            // Shared card
            val sharedCard = message.card
            // Testing the local val rather than message.card lets the compiler smart-cast it to a
            // non-null DocCardData for the card content call below.
            if (sharedCard != null) {
                // A hidden card still draws an empty bordered surface at full width. The slot
                // stays visible but none of the card's content is shown.
                if (sharedCard.hidden) {
                    // Its 10 dp corners and outlineVariant border differ from the 12 dp corners
                    // and faint outline of a visible card, so the two states never draw
                    // identically.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 6.dp),
                        shape = RoundedCornerShape(10.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f),
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
                    ) {}
                } else {
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 6.dp),
                        shape = RoundedCornerShape(12.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.7f),
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.2f))
                    ) {
                        // onCardAction is passed on unchanged. This bubble never calls it
                        // directly.
                        pro.zaldetra.m1.ui.screens.TeamMessageCardContent(message, sharedCard, onCardAction)
                    }
                }
            }

            // Actual Content Bubble
            when (message.type) {
                // Every type ends by showing message.text. For media types it works as a caption,
                // so it is drawn even when empty.
                pro.zaldetra.m1.data.MessageType.TEXT -> {
                    // Plain text uses bodyMedium in onSurface. The media branches below switch to
                    // bodySmall or labelSmall, so a caption is set smaller than a text message.
                    Text(
                        text = message.text,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }

                pro.zaldetra.m1.data.MessageType.VOICE -> {
                    // Laid out from the start edge: a 34 dp round play button, an 8 dp gap, then a
                    // column with the waveform above the status and duration labels.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Play button circle
                        IconButton(
                            onClick = onPlayVoice,
                            modifier = Modifier
                                .size(34.dp)
                                .clip(CircleShape)
                                .background(pro.zaldetra.m1.ui.theme.Amber500)
                        ) {
                            // Only the icon changes with isPlayingVoice. The button always calls
                            // the same onPlayVoice, so the caller decides whether a tap starts or
                            // stops playback.
                            pro.zaldetra.m1.ui.screens.VoiceIconContent(isPlayingVoice)
                        }

                        Spacer(Modifier.width(8.dp))

                        // weight(1f) gives the waveform and labels all the width left over after
                        // the 34 dp button and the 8 dp spacer.
                        Column(modifier = Modifier.weight(1f)) {
                            // Simulated audio waveform
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(2.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The heights are fixed and not read from the audio, so every
                                // voice note draws the same 13 bars, from 10 to 28 dp tall. Only
                                // their color reacts to isPlayingVoice.
                                val waveLengths = listOf(12, 20, 16, 28, 22, 14, 26, 18, 10, 24, 16, 22, 14)
                                // Each height becomes one 3 dp wide bar. With the 2 dp gaps, the
                                // 13 bars take 13 × 3 + 12 × 2 = 63 dp, and the rest of the row's
                                // width is left empty after the last bar.
                                for (h in waveLengths) {
                                    // clip is applied before background so the fill is cut to the
                                    // 2 dp rounded shape. In the other order the bar would paint
                                    // as a square.
                                    Box(
                                        modifier = Modifier
                                            .width(3.dp)
                                            .height(h.dp)
                                            .clip(RoundedCornerShape(2.dp))
                                            .background(if (isPlayingVoice) pro.zaldetra.m1.ui.theme.Amber500 else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f))
                                    )
                                }
                            }
                            
                            Spacer(Modifier.height(3.dp))
                            // SpaceBetween puts the status label at one end of the column and the
                            // duration at the other, across whatever width weight(1f) left them.
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top
                            ) {
                                // Playback status label
                                Text(
                                    text = if (isPlayingVoice) "قيد التشغيل..." else "ملاحظة صوتية",
                                    color = if (isPlayingVoice) pro.zaldetra.m1.ui.theme.Amber500 else MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp)
                                )
                                // Formatted Duration Time
                                val durationText = "${message.voiceDurationSeconds / 60}:" + (message.voiceDurationSeconds % 60).toString().padStart(2, '0')
                                // Minutes, then seconds in two digits: 7 shows as "0:07" and 75
                                // as "1:15".
                                Text(
                                    text = durationText,
                                    color = pro.zaldetra.m1.ui.theme.Amber500,
                                    style = MaterialTheme.typography.labelSmall.copy(
                                        fontSize = 10.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                )
                            }
                        }
                    }
                    // Placed after the Row, so the caption spans under both the play button and
                    // the waveform.
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = message.text,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp)
                    )
                }

                pro.zaldetra.m1.data.MessageType.IMAGE -> {
                    // The click re-reads attachmentUri and calls onViewImage only when it is
                    // non-null. ChatImageBubble also disables clicking for a null URI, so
                    // onViewImage is never given null.
                    pro.zaldetra.m1.ui.screens.ChatImageBubble(
                        uriStr = message.attachmentUri,
                        title = message.attachmentTitle,
                        onClick = { message.attachmentUri?.let { onViewImage(it) } }
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = message.text,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                pro.zaldetra.m1.data.MessageType.VIDEO -> {
                    // A fixed 140 dp tile on a hard-coded dark background that does not follow the
                    // theme. Unlike the image branch, it draws no preview and stays clickable even
                    // when attachmentUri is null.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(140.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color(0xFF0F172A))
                            .clickable { onPlayVideo() },
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // The large play icon carries the accessibility description. A tap
                            // anywhere on the tile calls onPlayVideo, which takes no argument, so
                            // the caller must already know which message's video to play.
                            Icon(
                                imageVector = Icons.Default.PlayCircle,
                                contentDescription = "تشغيل مقطع الفيديو",
                                modifier = Modifier.size(44.dp),
                                tint = pro.zaldetra.m1.ui.theme.Amber500
                            )
                            Spacer(Modifier.height(6.dp))
                            Surface(
                                shape = RoundedCornerShape(4.dp),
                                color = Color.Black.copy(alpha = 0.7f)
                            ) {
                                // Shows attachmentTitle on the semi-transparent black strip,
                                // falling back to a generic label when the title is null.
                                pro.zaldetra.m1.ui.screens.VideoLabelContent(message)
                            }
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = message.text,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            // Operation card
            if (hasOp) {
                // Depends only on hasOp, not on message.type. The operation card can therefore
                // follow any kind of content.
                Spacer(Modifier.height(8.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = MaterialTheme.colorScheme.surface.copy(alpha = 0.95f),
                    border = BorderStroke(1.dp, pro.zaldetra.m1.ui.theme.Amber500.copy(alpha = 0.35f))
                ) {
                    // Builds OperationCardContent from all sixteen operation values and draws it
                    // at once through the trailing (). This bubble reads none of those values
                    // itself and only passes them through; hasOp alone decides whether the card is
                    // drawn.
                    OperationCardContent(
                        signerName = signerName,
                        details = details,
                        authorized = authorized,
                        assignedRole = assignedRole,
                        onReject = onReject,
                        onOpenDocument = onOpenDocument,
                        onRequestAction = onRequestAction,
                        isRejected = isRejected,
                        isApproved = isApproved,
                        isReceived = isReceived,
                        detectedType = detectedType,
                        detectedCode = detectedCode,
                        onApprove = onApprove,
                        onReceive = onReceive,
                        onSign = onSign,
                        onPrint = onPrint
                    )()
                }
            }
        }
    }
}

/**
 * Joins type and code with a bullet, so a type TRANSFER with code 42 shows as TRANSFER • 42. Its
 * only call sits under the bubble's null check on both fields.
 */
@Composable
private fun OperationHeaderLabel(message: TeamMessage) {
    Text(
        "${message.operationType} • ${message.operationCode}",
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
    )
}

/**
 * Draws the shared card's title, up to three detail lines and one link-styled action. Tapping that
 * action is the card's only interaction.
 */
@Composable
private fun TeamMessageCardContent(message: TeamMessage, card: DocCardData, onCardAction: (String, String, String, DocCardData) -> Unit) {
    Column(modifier = Modifier.padding(10.dp)) {
        // ifBlank falls back to docType when docTypeAr is empty or only whitespace, and the number
        // follows after a space.
        Text("${card.docTypeAr.ifBlank { card.docType }} ${card.number}", style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold))
        // listOfNotNull drops whichever of date, status and amount are null, so zero to three grey
        // lines appear, always in that order. The amount is formatted by egp and given the
        // currency suffix only when amountMinor is present; an amount of zero is still shown.
        listOfNotNull(card.date, card.statusAr, card.amountMinor?.let { "${egp(it)} ج.م" }).forEach {
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
        // Passes the fixed action name view, the card's docType and docId, and the whole card to
        // onCardAction.
        Text(
            "عرض المستند",
            modifier = Modifier.padding(top = 4.dp).clickable { onCardAction("view", card.docType, card.docId, card) },
            color = Color(0xFF1E66F5),
            style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold)
        )
    }
}

@Composable
private fun VoiceIconContent(isPlaying: Boolean) {
    // Pause while playing, a play arrow otherwise. The content description changes with the icon,
    // so it always names what the next tap asks for.
    Icon(
        if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
        contentDescription = if (isPlaying) "إيقاف الملاحظة الصوتية" else "تشغيل الملاحظة الصوتية",
        tint = Color.Black,
        modifier = Modifier.size(18.dp)
    )
}

/**
 * The picture read from its URI off the main thread; until it loads, or where it can't be read,
 * an icon and its title hold the slot. Tapping hands the URI to the caller's viewer.
 */
@Composable
private fun ChatImageBubble(uriStr: String?, title: String?, onClick: () -> Unit) {
    val context = LocalContext.current
    // produceState relaunches its producer whenever uriStr changes but keeps the same state. The
    // previous bitmap therefore stays visible until the new decode finishes, and the value becomes
    // null if that decode fails.
    val bitmap by produceState<Bitmap?>(null, uriStr) {
        value = withContext(Dispatchers.IO) {
            // The read and decode run on the IO dispatcher, off the main thread. runCatching turns
            // any exception from parsing, opening or decoding into null, and use closes the stream
            // when decoding ends. A null URI, a resolver that returns no stream, or data
            // BitmapFactory cannot decode all end as null, which keeps the placeholder.
            uriStr?.let { runCatching { context.contentResolver.openInputStream(Uri.parse(it))?.use(BitmapFactory::decodeStream) }.getOrNull() }
        }
    }
    // Clicking is disabled while uriStr is null, so a bubble with no attachment ignores taps. With
    // a URI, the tile is tappable even before a bitmap is decoded, or if none ever is.
    Box(
        modifier = Modifier.fillMaxWidth().height(120.dp).clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant).clickable(enabled = uriStr != null, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Copying the delegated state into a local val lets the null check smart-cast it for
        // asImageBitmap.
        val picture = bitmap
        if (picture != null) {
            // Crop fills the whole 120 dp tile and cuts off whichever sides overflow, keeping the
            // picture's proportions.
            androidx.compose.foundation.Image(picture.asImageBitmap(), contentDescription = title, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The placeholder icon has no content description; the title text under it is what
            // gets read.
            Icon(Icons.Default.Image, contentDescription = null, modifier = Modifier.size(40.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            // The attachment title, or a generic label when it is null.
            Text(title ?: "صورة", style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
private fun VideoLabelContent(message: TeamMessage) {
    Text(
        message.attachmentTitle ?: "مقطع فيديو",
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color.White,
        style = MaterialTheme.typography.labelSmall
    )
}
