/*
 * Renders the scrap weighbridge screen. It has a header with a refresh action, a live-scale panel,
 * a queue of yard tickets waiting for exit weighing, the list of purchase tickets, and a floating
 * button that opens a new-ticket form. The live weight comes from the Bluetooth reader's latest
 * frame when there is one, then from the yard response's live scale, and otherwise is 0. Both pass
 * dialogs capture that weight when their confirm button is tapped. This composable owns the dialog
 * flags, form text and reader. It hands some of these flags down as State holders so the scale
 * panel can open dialogs, and sends every submission out through the caller's callbacks.
 */
package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Scale
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.text.font.FontWeight
import pro.zaldetra.m1.data.ScrapPurchaseTicket
import pro.zaldetra.m1.data.YardTicketDto
import pro.zaldetra.m1.hardware.BluetoothScaleReader
import pro.zaldetra.m1.ui.AppUiState
import pro.zaldetra.m1.ui.theme.Amber500
import pro.zaldetra.m1.ui.theme.Emerald600

/**
 * Keeps no ticket data of its own: tickets, passes, refreshes and purchase taps all go to the
 * callbacks. The create callback gets whole kilograms, impurity in basis points and price per ton
 * in minor units, all parsed from the form below. The pass callbacks get the value of liveScale at
 * the moment of the tap. Callbacks left at their defaults do nothing.
 */
@Composable
fun ScrapWeighbridgeScreen(
    state: AppUiState,
    onSubmitTicket: (
        siteId: String,
        supplierId: String,
        materialItemId: String,
        truckPlate: String,
        driverName: String?,
        grossKg: Int,
        tareKg: Int,
        impurityBps: Int,
        pricePerTonMinor: Long,
        method: String,
        notes: String?,
    ) -> Unit,
    onRefresh: () -> Unit,
    onSimulateScale: (Int, String, String?) -> Unit = { _, _, _ -> },
    onPass1Submit: (scaleDeviceId: String, truckPlate: String, materialReceived: Boolean, grossKg: Int?) -> Unit = { _, _, _, _ -> },
    onPass2Submit: (ticketId: String, digitalSlipDelivered: Boolean, impurityBps: Int?, exitKg: Int, amountMinor: Long?) -> Unit = { _, _, _, _, _ -> },
    onFlushOfflineQueue: () -> Unit = {},
    onPurchaseSelected: (String, String) -> Unit = { _, _ -> }
) {
    // The reader is built from this context, so it belongs to whatever host supplies the
    // composition.
    val context = LocalContext.current
    val purchases = state.scrapPurchases
    val weighbridgeYard = state.weighbridgeYard
    // remember keeps one reader across recompositions; without it each recomposition would create
    // a reader whose flows nobody closes. The DisposableEffect below is the only place it is
    // closed.
    val reader = remember { BluetoothScaleReader(context) }
    // Stays null until the reader emits, which lets the yard reading take over in liveScale.
    val btFrame by reader.liveFrame.collectAsState()
    // Kept as State objects instead of delegated values because they are handed unread to
    // ScrapWeighbridgeContent, which reads them itself.
    val isConnected = reader.isConnected.collectAsState()
    val statusText = reader.statusText.collectAsState()
    var showCreateDialog by remember { mutableStateOf(false) }
    // The holder itself is passed down so ScrapWeighbridgeContent can open the picker;
    // showBtPicker delegates to the same holder, so both sides see one flag.
    val showBtPickerState = remember { mutableStateOf(false) }
    var showBtPicker by showBtPickerState
    // Same shared-holder pattern as the picker flag: the scale panel sets it, and the dialog below
    // clears it.
    val showPass1DialogState = remember { mutableStateOf(false) }
    var showPass1Dialog by showPass1DialogState
    // Non-null exactly while the exit dialog is showing; a yard row sets it, and confirm or
    // dismiss clears it.
    var pass2Ticket by remember { mutableStateOf<YardTicketDto?>(null) }
    // Remembered outside the dialog, so the typed plate is still there when the dialog is opened
    // again.
    var pass1Plate by remember { mutableStateOf("") }
    // Entries are read as (name, address): the picker shows both and connects using the second.
    val pairedDevicesState = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    var pairedDevices by pairedDevicesState

    // A Bluetooth frame wins even when its weight is 0; the yard reading is used only when no
    // frame exists. Example: no frame and a yard reading of 12000 gives 12000.
    val liveScale = btFrame?.weightKg ?: weighbridgeYard?.liveScale?.weightKg ?: 0
    // Follows the same null check as liveScale, so weight and stability always come from the same
    // source.
    val liveStable = btFrame?.stable ?: weighbridgeYard?.liveScale?.stable ?: false

    // Forward every stable Bluetooth reading to the scale-event callback.
    LaunchedEffect(btFrame?.weightKg, btFrame?.stable) {
        // Keyed on weight and stability, so the effect restarts only when one of them changes, and
        // an identical stable reading is forwarded once. btFrame is a delegated property and
        // cannot be smart-cast, hence the local copy.
        val frame = btFrame
        if (frame != null && frame.stable) {
            // The device id is the same fixed string that the pass-1 and simulation buttons send.
            onSimulateScale(frame.weightKg, "rlt400_bt", frame.raw)
        }
    }
    // The Unit key runs this once per time the screen enters composition; onDispose closes the
    // reader that remember created.
    DisposableEffect(Unit) {
        onDispose { reader.close() }
    }

    // Form fields for ticket
    var truckPlate by remember { mutableStateOf("") }
    // The form fields are raw strings so that partial input like "12." can be typed; they are
    // parsed on every recomposition below.
    var driverName by remember { mutableStateOf("") }
    var grossKgStr by remember { mutableStateOf("") }
    var tareKgStr by remember { mutableStateOf("") }
    // The form opens prefilled with 2.0 percent impurity and a price of 7500 per ton.
    var impurityPctStr by remember { mutableStateOf("2.0") }
    var pricePerTonEgpStr by remember { mutableStateOf("7500") }
    var notes by remember { mutableStateOf("") }

    // Dynamic calculations
    val grossKg = grossKgStr.toIntOrNull() ?: 0
    // Empty or non-numeric text counts as 0, so the totals read 0 while typing instead of failing.
    val tareKg = tareKgStr.toIntOrNull() ?: 0
    // A tare larger than the gross gives 0 net instead of a negative weight.
    val netKg = (grossKg - tareKg).coerceAtLeast(0)
    val impurityPct = impurityPctStr.toDoubleOrNull() ?: 0.0
    // Percent to basis points: 2.0 becomes 200. A negative percent clamps to 0.
    val impurityBps = (impurityPct * 100).toInt().coerceAtLeast(0)
    // Worked example: net 10000 kg at 200 bps gives round(10000 * 200 / 10000.0) = 200 kg
    // deducted.
    val deductionKg = Math.round(netKg * impurityBps / 10000.0).toInt()
    // Continuing the example: 10000 - 200 = 9800 kg payable.
    val payableKg = (netKg - deductionKg).coerceAtLeast(0)
    val pricePerTonEgp = pricePerTonEgpStr.toDoubleOrNull() ?: 0.0
    // Price in hundredths of the currency unit: 7500 becomes 750000 per ton. This is the value
    // submitted.
    val pricePerTonMinor = (pricePerTonEgp * 100).toLong()
    // Per-kilogram price in minor units, kept fractional: 750000 / 1000 = 750.0.
    val pricePerKgMinor = pricePerTonMinor / 1000.0
    // Rounds to a whole minor unit, then converts back to major units: 9800 * 750.0 = 7350000,
    // which displays as 73500.0. Only used for display; the submission sends the inputs, not this
    // amount.
    val amountPayableEgp = Math.round(payableKg * pricePerKgMinor) / 100.0

    // The Box lets the floating button and the dialogs draw over the column.
    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Header
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(Amber500.copy(alpha = 0.2f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Filled.Scale, contentDescription = null, tint = Amber500)
                    }
                    Spacer(Modifier.width(10.dp))
                    // Two stacked lines of header text beside the icon.
                    Column {
                        Text(
                            "ميزان بسكول خردة الإطارات",
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(
                            "تذاكر الوزن وحساب الصافي والشوائب والمدفوعات",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                // Only calls onRefresh; no local form or dialog state is reset.
                IconButton(onClick = onRefresh) {
                    Icon(Icons.Filled.Refresh, contentDescription = "تحديث", tint = MaterialTheme.colorScheme.onSurface)
                }
            }

            // The spinner appears only while nothing has loaded yet. Once purchases exist, a
            // reload keeps the list on screen. While the spinner shows, the scale panel and yard
            // queue are hidden too.
            if (state.isLoadingScrap && purchases.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else {
                // The 80dp bottom padding lets the last card scroll past the floating button,
                // which sits 72dp up.
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                    contentPadding = PaddingValues(top = 8.dp, bottom = 80.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Live scale reading and Bluetooth controls
                    item {
                        // sectionCard clips and draws the border before the padding, so the
                        // padding falls inside the border.
                        Column(
                            modifier = Modifier.fillMaxWidth().sectionCard().padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // The error text sits above the scale panel, whether or not any
                            // tickets are listed.
                            state.scrapError?.let { Text(it, color = MaterialTheme.colorScheme.error) }

                            // Compact Weight display + BT controls
                            // The header's second slot is the offline-queue flush.
                            ScrapWeighbridgeContent(
                                state = state,
                                onFlushOfflineQueue = onFlushOfflineQueue,
                                displayStable = liveStable,
                                displayWeightKg = liveScale,
                                btStatus = statusText,
                                btConnected = isConnected,
                                btReader = reader,
                                pairedDevices = pairedDevicesState,
                                showBtPicker = showBtPickerState,
                                showPass1Dialog = showPass1DialogState,
                            )
                        }
                    }

                    // Yard tickets waiting for their exit weighing
                    weighbridgeYard?.yardQueue?.takeIf { it.isNotEmpty() }?.let { yardTickets ->
                        item { YardQueueHeader(weighbridgeYard) }
                        // The "yq_" prefix keeps yard keys apart from the plain purchase ids used
                        // as keys in this same LazyColumn, which rejects duplicate keys.
                        items(yardTickets, key = { "yq_${it.id}" }) { ticket ->
                            YardTicketRow(ticket, onExit = { pass2Ticket = ticket })
                        }
                    }

                    // The empty message depends only on purchases; the yard queue above can still
                    // be showing.
                    if (purchases.isEmpty()) {
                        item { ZaldetraSurfaceState(title = "لا يوجد حركة ميزان بعد", message = "سجّل تذاكر الدخول والخروج لتظهر مرجعيات المشتريات", isLoading = false) }
                    } else {
                        // A tap passes the ticket id together with its site id.
                        items(purchases, key = { it.id }) { ticket ->
                            ScrapTicketCard(ticket, onClick = { onPurchaseSelected(ticket.id, ticket.siteId) })
                        }
                    }
                }
            }
        }

        // FAB
        FloatingActionButton(
            onClick = { showCreateDialog = true },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 20.dp, bottom = 72.dp),
            containerColor = Amber500
        ) {
            // The form fields are not reset between openings, so reopening the dialog shows the
            // last values entered.
            Icon(Icons.Filled.ReceiptLong, contentDescription = "وزنة جديدة")
        }

        // Create Ticket Dialog
        if (showCreateDialog) {
            // Confirm sends fixed site, supplier and item ids and the "cash" method. A blank
            // driver name or blank notes becomes null. The other values go out as parsed, so an
            // empty plate or zero weights are passed on unchanged. The dialog closes right away
            // without waiting for the callback's outcome.
            AlertDialog(
                onDismissRequest = { showCreateDialog = false },
                // Sized by the dialog itself (280–560dp): a platform default-width window never settles around a text field.
                properties = DialogProperties(usePlatformDefaultWidth = false),
                confirmButton = {
                    Button(
                        onClick = {
                            onSubmitTicket(
                                "site-renewable",
                                "supplier-scrap",
                                "item-scrap-tires",
                                truckPlate,
                                driverName.ifBlank { null },
                                grossKg,
                                tareKg,
                                impurityBps,
                                pricePerTonMinor,
                                "cash",
                                notes.ifBlank { null }
                            )
                            showCreateDialog = false
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = Emerald600)
                    ) {
                        Text("تسجيل التذكرة")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showCreateDialog = false }) {
                        Text("إغلاق")
                    }
                },
                title = {
                    Text("تذكرة شراء خردة إطارات جديدة")
                },
                text = {
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // A LazyColumn lets the form scroll inside the dialog when it is taller
                        // than the screen.
                        item {
                            // Each keystroke updates the remembered string that confirm submits as
                            // typed.
                            OutlinedTextField(
                                value = truckPlate,
                                onValueChange = { truckPlate = it },
                                label = { Text("رقم لوحة الشاحنة") },
                                singleLine = true,
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                        item {
                            OutlinedTextField(
                                value = driverName,
                                onValueChange = { driverName = it },
                                label = { Text("اسم السائق") },
                                singleLine = true,
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                        item {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Gross and tare share a row. Text that does not parse becomes 0
                                // in both the totals and the submission.
                                OutlinedTextField(
                                    value = grossKgStr,
                                    onValueChange = { grossKgStr = it },
                                    label = { Text("وزن القائمة (كجم)") },
                                    singleLine = true,
                                    modifier = Modifier.weight(1f)
                                )
                                OutlinedTextField(
                                    value = tareKgStr,
                                    onValueChange = { tareKgStr = it },
                                    label = { Text("وزن الفارغة (كجم)") },
                                    singleLine = true,
                                    modifier = Modifier.weight(1f)
                                )
                            }
                        }
                        item {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Decimals are allowed here; the value is converted to basis
                                // points before use.
                                OutlinedTextField(
                                    value = impurityPctStr,
                                    onValueChange = { impurityPctStr = it },
                                    label = { Text("نسبة الشوائب (%)") },
                                    singleLine = true,
                                    modifier = Modifier.weight(1f)
                                )
                                // Entered in major units per ton and converted to minor units
                                // before submission.
                                OutlinedTextField(
                                    value = pricePerTonEgpStr,
                                    onValueChange = { pricePerTonEgpStr = it },
                                    label = { Text("السعر / طن (ج.م)") },
                                    singleLine = true,
                                    modifier = Modifier.weight(1f)
                                )
                            }
                        }
                        item {
                            // Multi-line notes; blank text is sent as null.
                            OutlinedTextField(
                                value = notes,
                                onValueChange = { notes = it },
                                label = { Text("ملاحظات") },
                                modifier = Modifier.fillMaxWidth(),
                                minLines = 2
                            )
                        }
                        // Mirrors the values computed above. The weights, basis points and price
                        // shown here are the ones submitted, but the total amount is only
                        // displayed.
                        item {
                            // Live calculations card
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(MaterialTheme.colorScheme.surfaceVariant)
                                    .padding(10.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                Text("الحسابات الديناميكية الحية:", fontWeight = FontWeight.Bold)
                                Text("الصافي: $netKg كجم")
                                // String.format without a locale uses the device default, so the
                                // decimal separator can differ from the Locale.US formatting in
                                // ScrapTicketCard.
                                Text("الشوائب (${"%.1f".format(impurityPct)}%): -$deductionKg كجم", color = Amber500)
                                Text("الوزن المستحق للدفع: $payableKg كجم", fontWeight = FontWeight.Bold)
                                Text("إجمالي القيمة: ${"%.2f".format(amountPayableEgp)} ج.م", color = Emerald600, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            )
        }

        // Bluetooth device picker
        if (showBtPicker) {
            // Confirm does not connect to anything. It sends a fixed 14850 kg with a raw string
            // built around that number through onSimulateScale, then closes the picker.
            AlertDialog(
                onDismissRequest = { showBtPicker = false },
                confirmButton = {
                    Button(onClick = {
                        val fakeGross = 14850
                        onSimulateScale(fakeGross, "rlt400_bt", "§$fakeGross§")
                        showBtPicker = false
                    }) { Text("محاكاة وزن (14,850 كجم)") }
                },
                dismissButton = {
                    TextButton(onClick = { showBtPicker = false }) { Text("إلغاء") }
                },
                title = { Text("أجهزة Bluetooth المقترنة") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The paired list is filled by ScrapWeighbridgeContent just before it opens
                        // the picker. With no paired device it stays empty and only simulation is
                        // offered.
                        if (pairedDevices.isEmpty()) {
                            // Shown whenever the paired list is empty, so only the simulation
                            // button is useful.
                            Text("لا توجد أجهزة بلوتوث مقترنة. قم بإقران BT578 من إعدادات الأندرويد أولاً أو استخدم المحاكاة أدناه.")
                        } else {
                            // Tapping calls connectSpp with the address and closes the picker at
                            // once. Connection progress appears only through the reader's status
                            // flows shown in the scale panel.
                            pairedDevices.forEach { (name, address) ->
                                OutlinedButton(
                                    onClick = { reader.connectSpp(address); showBtPicker = false },
                                    modifier = Modifier.fillMaxWidth()
                                ) { Text("$name ($address)") }
                            }
                        }
                    }
                }
            )
        }

        // Pass 1 dialog
        if (showPass1Dialog) {
            // Confirm sends the fixed device id, materialReceived as true, and the liveScale value
            // at the time of the tap, with negatives sent as 0. The nullable grossKg parameter
            // always gets a number here.
            AlertDialog(
                onDismissRequest = { showPass1Dialog = false },
                // Sized by the dialog itself (280–560dp): a platform default-width window never settles around a text field.
                properties = DialogProperties(usePlatformDefaultWidth = false),
                confirmButton = {
                    Button(onClick = {
                        onPass1Submit(
                            "rlt400_bt",
                            pass1Plate,
                            true,
                            if (liveScale > 0) liveScale else 0,
                        )
                        showPass1Dialog = false
                    }) { Text("تسجيل الوزنة الأولى") }
                },
                dismissButton = { TextButton(onClick = { showPass1Dialog = false }) { Text("إلغاء") } },
                title = { Text("الوزنة الأولى — دخول الشاحنة") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The plate is kept after submission; see the pass1Plate state above.
                        OutlinedTextField(
                            value = pass1Plate, onValueChange = { pass1Plate = it },
                            label = { Text("لوحة الشاحنة") },
                            singleLine = true, modifier = Modifier.fillMaxWidth()
                        )
                        // liveScale is read on every recomposition, so this preview follows the
                        // scale while the dialog is open and shows the value confirm will send.
                        Text("سيُلتقط الوزن المباشر: $liveScale كجم", fontWeight = FontWeight.Bold)
                    }
                }
            )
        }

        // Pass 2 dialog
        pass2Ticket?.let { ticket ->
            AlertDialog(
                onDismissRequest = { pass2Ticket = null },
                confirmButton = {
                    Button(onClick = {
                        onPass2Submit(ticket.id, true, null, liveScale, null)
                        pass2Ticket = null
                    }) { Text("إتمام ووزنة الخروج") }
                },
                dismissButton = { TextButton(onClick = { pass2Ticket = null }) { Text("إلغاء") } },
                title = { Text("وزنة الخروج وإقفال ${ticket.ticketNumber}") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Taken from the yard ticket captured when its exit button was tapped, not
                        // refreshed while the dialog is open.
                        Text("الشاحنة: ${ticket.truckPlate} • وزنة 1: ${ticket.pass1Kg} كجم")
                        // Confirm sends this live value as the exit weight, digitalSlipDelivered
                        // as true, and null impurity and amount.
                        Text("الوزن المباشر الحالي: $liveScale كجم", color = Emerald600, fontWeight = FontWeight.Bold)
                    }
                }
            )
        }
    }  // end Box
}

/**
 * The amount is stored in minor units and shown with two decimals in Locale.US: 7350000 displays
 * as 73500.00.
 */
@Composable
private fun ScrapTicketCard(ticket: ScrapPurchaseTicket, onClick: () -> Unit = {}) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        // clickable is applied before padding, so the whole padded area responds to taps.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(12.dp)
        ) {
            Text("${ticket.ticketNumber} • ${ticket.truckPlate}", fontWeight = FontWeight.Bold)
            Text("${ticket.supplier} • ${ticket.item}", style = MaterialTheme.typography.labelSmall)
            // Shows the stored kilogram values as they are; nothing is recomputed here.
            Text("الصافي ${ticket.netKg} كجم • الشوائب ${ticket.deductionKg} كجم • المستحق ${ticket.payableKg} كجم")
            Text(
                "القيمة: ${String.format(java.util.Locale.US, "%.2f", ticket.amountMinor / 100.0)} ج.م",
                color = Emerald600,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/** The rounded, outlined panel the live-scale section sits in. */
private fun Modifier.sectionCard(): Modifier = this
    .clip(RoundedCornerShape(12.dp))
    .border(1.dp, Amber500.copy(alpha = 0.35f), RoundedCornerShape(12.dp))

/**
 * The count comes from yard.yardQueue.size; the caller adds this header only when the queue is
 * non-empty.
 */
@Composable
private fun YardQueueHeader(yard: pro.zaldetra.m1.data.WeighbridgeYardResponse) {
    Text(
        "طابور الساحة — بانتظار وزنة الخروج (${yard.yardQueue.size})",
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleSmall,
    )
}

/** One truck in the yard queue; the button opens the exit-weighing dialog for it. */
@Composable
private fun YardTicketRow(ticket: YardTicketDto, onExit: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text the remaining width, so the exit button keeps its natural
            // size.
            Column(Modifier.weight(1f)) {
                Text("${ticket.ticketNumber} • ${ticket.truckPlate}", fontWeight = FontWeight.Bold)
                Text("وزنة 1: ${ticket.pass1Kg} كجم • ${ticket.partyName}", style = MaterialTheme.typography.labelSmall)
            }
            OutlinedButton(onClick = onExit) { Text("وزنة الخروج") }
        }
    }
}

/**
 * The only call in this file passes isLoading = false, so the spinner branch is never shown from
 * here.
 */
@Composable
private fun ZaldetraSurfaceState(title: String, message: String, isLoading: Boolean) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // When isLoading is true, the spinner is drawn above the title in the same centred column.
        if (isLoading) CircularProgressIndicator()
        Text(title, fontWeight = FontWeight.Bold)
        Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}
