/*
 * Draws one operation's card in Compose from values passed into the class: a header with the type
 * and code, a status badge, an optional signer line, the figures table and four action tiles. No
 * state is kept or changed here. Every flag, text and callback comes in through the constructor,
 * and each tap only calls the matching lambda. The badge picks one status in a fixed order:
 * rejected, then approved, then received, then signed, then pending. OperationCardExtras gets the
 * details, the authorization flag, the role and three of the callbacks, and draws the middle
 * section.
 */
package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import pro.zaldetra.m1.ui.OperationDetails
import pro.zaldetra.m1.ui.theme.Amber500
import pro.zaldetra.m1.ui.theme.Emerald600
import pro.zaldetra.m1.ui.theme.Rose600

/**
 * The fields are read-only, so the card shows new state only when the caller builds it again with
 * new values. invoke() must run inside a composition because it calls composables.
 */
class OperationCardContent(
    private val signerName: String?,
    private val details: OperationDetails,
    private val authorized: Boolean,
    private val assignedRole: String?,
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
    private val onPrint: () -> Unit
) {
    /**
     * Declared as an operator so that an instance can be drawn by calling it like a function, e.g.
     * card().
     */
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.padding(8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Top Bar with Icon & Code, followed by the status badge
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The header joins detectedType and detectedCode with one space, so the space
                    // is drawn even when either string is empty.
                    Icon(imageVector = Icons.Default.Description, contentDescription = null, modifier = Modifier.size(14.dp), tint = Amber500)
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(text = "$detectedType $detectedCode", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold))
                }

                // The background, the label text and the text color below are three separate
                // chains that must keep the same order. If isRejected and isApproved are both
                // true, for example, all three show the rejected state. The background uses each
                // status color at 0.15 alpha.
                Surface(
                    shape = androidx.compose.foundation.shape.RoundedCornerShape(4.dp),
                    color = if (isRejected) Rose600.copy(alpha = 0.15f) 
                            else if (isApproved) Emerald600.copy(alpha = 0.15f) 
                            else if (isReceived) androidx.compose.ui.graphics.Color(0xFF3B82F6).copy(alpha = 0.15f) 
                            else if (signerName != null) androidx.compose.ui.graphics.Color(0xFF8B5CF6).copy(alpha = 0.15f) 
                            else Amber500.copy(alpha = 0.15f)
                ) {
                    Row(modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = when {
                                isRejected -> "● مرفوض"
                                isApproved -> "● معتمّد رسمي"
                                isReceived -> "● مستلم"
                                // Any non-null signerName counts as signed here, but only when
                                // none of the three flags above is true.
                                signerName != null -> "● مُوقع"
                                else -> "● بانتظار المعالجة"
                            }, 
                            color = if (isRejected) Rose600 
                                    else if (isApproved) Emerald600 
                                    else if (isReceived) androidx.compose.ui.graphics.Color(0xFF3B82F6) 
                                    else if (signerName != null) androidx.compose.ui.graphics.Color(0xFF8B5CF6) 
                                    else Amber500, 
                            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Black, fontSize = 9.sp)
                        )
                    }
                }
            }
            
            // This line, the signed badge and the Sign tile highlight all depend on the same
            // check: signerName is not null.
            if (signerName != null) {
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = "توقيع المستلم/السائق: $signerName", 
                    style = MaterialTheme.typography.labelSmall.copy(color = androidx.compose.ui.graphics.Color(0xFF8B5CF6), fontSize = 9.sp)
                )
            }
            
            // The gap is added whether or not the signer line was drawn.
            Spacer(modifier = Modifier.height(8.dp))

            // Render the Extras Card Table
            OperationCardExtras(
                details = details,
                authorized = authorized,
                assignedRole = assignedRole,
                onReject = onReject,
                onOpenDocument = onOpenDocument,
                onRequestAction = onRequestAction
            )

            // Below, four tiles share the row width equally through weight(1f), with 4dp between
            // them. Each whole Surface is clickable and calls its callback whatever the state, so
            // tapping the approve tile when isApproved is already true still calls onApprove.
            Spacer(modifier = Modifier.height(6.dp))

            // Action buttons row: approve, receive, sign, print
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                // Button 1: Approve
                Surface(
                    modifier = Modifier.weight(1f).clickable { onApprove() },
                    shape = androidx.compose.foundation.shape.RoundedCornerShape(4.dp),
                    color = if (isApproved) Emerald600.copy(alpha = 0.2f) else MaterialTheme.colorScheme.surfaceVariant,
                    border = BorderStroke(0.5.dp, if (isApproved) Emerald600 else androidx.compose.ui.graphics.Color.Transparent)
                ) {
                    // The tinted background, the border and the label color switch on together
                    // only when isApproved is true. The 0.5dp border is always drawn, transparent
                    // when not approved, so the tile keeps the same size in both states.
                    Column(modifier = Modifier.padding(vertical = 6.dp, horizontal = 2.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(imageVector = Icons.Default.Star, contentDescription = null, modifier = Modifier.size(20.dp), tint = Emerald600)
                        Spacer(modifier = Modifier.height(2.dp))
                        Text(text = "اعتماد", style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold, fontSize = 8.sp), color = if (isApproved) Emerald600 else MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }

                // Button 2: Send or Receive
                Surface(
                    modifier = Modifier.weight(1f).clickable { onReceive() },
                    shape = androidx.compose.foundation.shape.RoundedCornerShape(4.dp),
                    color = if (isReceived) androidx.compose.ui.graphics.Color(0xFF3B82F6).copy(alpha = 0.2f) else MaterialTheme.colorScheme.surfaceVariant,
                    border = BorderStroke(0.5.dp, if (isReceived) androidx.compose.ui.graphics.Color(0xFF3B82F6) else androidx.compose.ui.graphics.Color.Transparent)
                ) {
                    // This tile uses the same fixed color as the received badge, at 0.2 alpha for
                    // the background. It is highlighted only by isReceived, even when the badge
                    // shows rejected or approved because those come first.
                    Column(modifier = Modifier.padding(vertical = 6.dp, horizontal = 2.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(imageVector = Icons.Default.Share, contentDescription = null, modifier = Modifier.size(20.dp), tint = androidx.compose.ui.graphics.Color(0xFF3B82F6))
                        Spacer(modifier = Modifier.height(2.dp))
                        Text(text = "إرسال / استلام", style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold, fontSize = 8.sp), color = if (isReceived) androidx.compose.ui.graphics.Color(0xFF3B82F6) else MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }

                // Button 3: Sign
                Surface(
                    modifier = Modifier.weight(1f).clickable { onSign() },
                    shape = androidx.compose.foundation.shape.RoundedCornerShape(4.dp),
                    color = if (signerName != null) androidx.compose.ui.graphics.Color(0xFF8B5CF6).copy(alpha = 0.2f) else MaterialTheme.colorScheme.surfaceVariant,
                    border = BorderStroke(0.5.dp, if (signerName != null) androidx.compose.ui.graphics.Color(0xFF8B5CF6) else androidx.compose.ui.graphics.Color.Transparent)
                ) {
                    // The highlight depends on signerName being non-null. The onSign callback is
                    // still attached when a signer already exists.
                    Column(modifier = Modifier.padding(vertical = 6.dp, horizontal = 2.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(imageVector = Icons.Default.Description, contentDescription = null, modifier = Modifier.size(20.dp), tint = androidx.compose.ui.graphics.Color(0xFF8B5CF6))
                        Spacer(modifier = Modifier.height(2.dp))
                        Text(text = "توقيع", style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold, fontSize = 8.sp), color = if (signerName != null) androidx.compose.ui.graphics.Color(0xFF8B5CF6) else MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }

                // Button 4: Print
                Surface(
                    modifier = Modifier.weight(1f).clickable { onPrint() },
                    shape = androidx.compose.foundation.shape.RoundedCornerShape(4.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant
                ) {
                    // The print tile has no state, no border and no highlight, so it looks the
                    // same in every case.
                    Column(modifier = Modifier.padding(vertical = 6.dp, horizontal = 2.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(imageVector = Icons.Default.Description, contentDescription = null, modifier = Modifier.size(20.dp), tint = androidx.compose.ui.graphics.Color(0xFF673AB7))
                        Spacer(modifier = Modifier.height(2.dp))
                        Text(text = "طباعة", style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold, fontSize = 8.sp), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}

/**
 * The operation's figures and its document, reject or request buttons: a user whose role may not
 * act sees who may and can ask them instead of rejecting.
 */
@Composable
private fun OperationCardExtras(
    details: OperationDetails,
    authorized: Boolean,
    assignedRole: String?,
    onReject: () -> Unit,
    onOpenDocument: () -> Unit,
    onRequestAction: () -> Unit
) {
    // Rows are drawn in list order, with the label at the start and the value at the end through
    // SpaceBetween. An empty list draws no rows.
    Column(modifier = Modifier.fillMaxWidth()) {
        // Each element is split into label and value by destructuring, so the element type must
        // provide component1 and component2.
        details.rows.forEach { (label, value) ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                Text(value, style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold))
            }
        }
        // The note line appears only when details.note is non-null.
        details.note?.let {
            Text(it, color = androidx.compose.ui.graphics.Color(0xFF3B82F6), style = MaterialTheme.typography.labelSmall)
        }
        // Both conditions are needed. An unauthorized user whose role is null sees no hint but
        // still gets the request link below.
        if (!authorized && assignedRole != null) {
            Text("الإجراء من اختصاص: $assignedRole", color = Amber500, style = MaterialTheme.typography.labelSmall)
        }
        // The document link is always shown. The second link is one or the other, so onReject can
        // only be reached when authorized is true, and onRequestAction only when it is false.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("فتح المستند", modifier = Modifier.clickable { onOpenDocument() }, color = androidx.compose.ui.graphics.Color(0xFF1E66F5), style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold))
            if (authorized) {
                Text("رفض", modifier = Modifier.clickable { onReject() }, color = Rose600, style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold))
            } else {
                // This link uses Amber500, the same color as the role hint above, which sets the
                // two apart from the reject link.
                Text("طلب إجراء", modifier = Modifier.clickable { onRequestAction() }, color = Amber500, style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold))
            }
        }
    }
}
