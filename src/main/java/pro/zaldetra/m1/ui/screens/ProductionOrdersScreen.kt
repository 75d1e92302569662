/*
 * Renders the production-order list and the four modal dialogs that act on one order: start with
 * input weight, close with output weight, move the reactor stage, and record a shift handover.
 * Each dialog opens when its order slot in remembered state is set by a card's button callback.
 * Each closes when that slot is set back to null. Typed text is parsed only when the confirm
 * button is pressed, and the result goes to the caller's callback. The screen never changes orders
 * itself: it reads `AppUiState.productionOrders` and leaves every mutation and refresh to the
 * caller.
 */
package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import pro.zaldetra.m1.data.ProductionOrderDto
import pro.zaldetra.m1.ui.AppUiState
import pro.zaldetra.m1.ui.theme.Amber500
import pro.zaldetra.m1.ui.theme.Emerald600

/**
 * Stateless toward data: every action is reported through the lambdas, and the list only changes
 * when the caller supplies a new `state`. The stage, handover and print callbacks default to
 * no-ops, so a caller that omits them gets buttons that do nothing.
 */
@Composable
fun ProductionOrdersScreen(
    state: AppUiState,
    onStartOrder: (orderId: String, inputKg: Int) -> Unit,
    onCloseOrder: (orderId: String, outputItems: List<Pair<String, Int>>) -> Unit,
    onRefresh: () -> Unit,
    onAdvanceStage: (orderId: String, stage: String, hseAcknowledged: Boolean, gasTempC: Double?, pressureBar: Double?) -> Unit = { _, _, _, _, _ -> },
    onRecordHandover: (orderId: String, notes: String, gasTempC: Double?, pressureBar: Double?) -> Unit = { _, _, _, _ -> },
    onPrint: (orderId: String, type: String) -> Unit = { _, _ -> },
) {
    // Holds the order whose start dialog is open. Non-null means the dialog is shown, so the four
    // order slots act as independent open/closed flags.
    var startingOrder by remember { mutableStateOf<ProductionOrderDto?>(null) }
    var closingOrder by remember { mutableStateOf<ProductionOrderDto?>(null) }
    var stageOrder by remember { mutableStateOf<ProductionOrderDto?>(null) }
    var handoverOrder by remember { mutableStateOf<ProductionOrderDto?>(null) }
    // Raw text of the start dialog's weight field. It is set by the row callback and is not
    // cleared on confirm or dismiss.
    var inputKgText by remember { mutableStateOf("") }
    var outputKgText by remember { mutableStateOf("") }
    // Preselected stage for the stage dialog. It stays remembered across openings, so the dialog
    // reopens on the last chosen stage unless a row callback sets it.
    var targetStage by remember { mutableStateOf("pyrolysis") }
    // Starts unchecked, so only the user's own tick acknowledges the check. It is sent as true
    // only for preheat, and cleared once a stage change is sent.
    var hseChecked by remember { mutableStateOf(false) }
    // Readings typed in the stage dialog; they go only with the stage change.
    var stageTempText by remember { mutableStateOf("") }
    var stagePressText by remember { mutableStateOf("") }
    // The only dialog text that is reset after a confirm.
    var handoverNotes by remember { mutableStateOf("") }
    val orders = state.productionOrders

    Box(Modifier.fillMaxSize()) {
        // The spinner replaces the list only on a first load with nothing cached. During a refresh
        // with orders already present, the list stays visible.
        if (state.isLoadingProductionOrders && orders.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            // The 80.dp bottom padding keeps the last card clear of whatever sits over the bottom
            // of the box.
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                contentPadding = PaddingValues(top = 12.dp, bottom = 80.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item {
                    ProductionOrdersHeader(onRefresh)
                }

                // An empty list still shows the header, so the refresh button stays reachable.
                if (orders.isEmpty()) {
                    item {
                        EmptyOrdersMessage()
                    }
                } else {
                    // Keys come from order ids, and LazyColumn rejects duplicate keys at runtime,
                    // so ids in `productionOrders` must be unique. The setter lambdas are passed
                    // by position, so their order must match the helper's parameter order.
                    items(orders.size, key = { orders[it].id }) { index ->
                        ProductionOrderItemContent(orders, index, onPrint, { startingOrder = it }, { inputKgText = it }, { closingOrder = it }, { outputKgText = it }, { stageOrder = it }, { targetStage = it }, { handoverOrder = it })
                    }
                }
            }
        }

        // Dismissing by tapping outside or pressing cancel only clears the slot. No callback
        // fires.
        startingOrder?.let { order ->
            AlertDialog(
                // Sized by the dialog itself: a platform-width one never settles around its text fields under Robolectric.
                properties = DialogProperties(usePlatformDefaultWidth = false),
                onDismissRequest = { startingOrder = null },
                title = { Text("بدء تشغيل أمر الإنتاج ${order.orderNumber}") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("صنف المدخلات: ${order.inputItemId}", style = MaterialTheme.typography.bodyMedium)
                        // The Number keyboard is only a hint. Nothing filters the field, so any
                        // text can reach the parse on confirm.
                        OutlinedTextField(
                            value = inputKgText,
                            onValueChange = { inputKgText = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { InputKgLabel() },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true,
                        )
                    }
                },
                confirmButton = {
                    Button(onClick = {
                        val kg = inputKgText.toIntOrNull() ?: 0
                        onStartOrder(order.id, kg)
                        startingOrder = null
                    }) { StartConfirmLabel() }
                },
                dismissButton = { TextButton(onClick = { startingOrder = null }) { StartCancelLabel() } },
            )
        }

        closingOrder?.let { order ->
            AlertDialog(
                // Sized by the dialog itself: a platform-width one never settles around its text fields under Robolectric.
                properties = DialogProperties(usePlatformDefaultWidth = false),
                onDismissRequest = { closingOrder = null },
                title = { Text("إغلاق أمر الإنتاج ${order.orderNumber}") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Shows the recorded input weight from the order, not the value typed in
                        // the start dialog.
                        Text("المدخلات: ${order.inputKg} كجم", style = MaterialTheme.typography.bodyMedium)
                        OutlinedTextField(
                            value = outputKgText,
                            onValueChange = { outputKgText = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { OutputKgLabel() },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true,
                        )
                    }
                },
                confirmButton = {
                    Button(onClick = {
                        val items = if (outputKgText.isNotBlank())
                            listOf(mainOutputItemId(state, order) to (outputKgText.toIntOrNull() ?: return@Button))
                        else emptyList()
                        onCloseOrder(order.id, items)
                        closingOrder = null
                    }) { CloseConfirmLabel() }
                },
                dismissButton = { TextButton(onClick = { closingOrder = null }) { CloseCancelLabel() } },
            )
        }

        stageOrder?.let { order ->
            AlertDialog(
                // Sized by the dialog itself: a platform-width one never settles around its text fields under Robolectric.
                properties = DialogProperties(usePlatformDefaultWidth = false),
                onDismissRequest = { stageOrder = null },
                title = { Text("نقل مرحلة المفاعل (${order.orderNumber})") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A null `currentStage` shows the literal fallback instead of a stage
                        // name.
                        Text("المرحلة الحالية: ${order.currentStage ?: "loading"}")
                        // The first element of each pair is the stage code sent to
                        // `onAdvanceStage`. The second is only the radio label, so changing a
                        // label does not change what is sent.
                        listOf("preheat" to "تسخين أولي (HSE)", "pyrolysis" to "غاز ذاتي (200°C)", "cooling" to "تبريد", "discharge" to "تفريغ (≤50°C)").forEach { (stage, label) ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                RadioButton(
                                    selected = targetStage == stage,
                                    onClick = { targetStage = stage },
                                )
                                Text(label)
                            }
                        }
                        // The HSE checkbox is offered only for preheat.
                        if (targetStage == "preheat") {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Checkbox(checked = hseChecked, onCheckedChange = { hseChecked = it })
                                Text("اكتمال فحص السلامة HSE")
                            }
                        }
                        OutlinedTextField(
                            value = stageTempText,
                            onValueChange = { stageTempText = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { StageTempLabel() },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            singleLine = true,
                        )
                        OutlinedTextField(
                            value = stagePressText,
                            onValueChange = { stagePressText = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { StagePressLabel() },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            singleLine = true,
                        )
                    }
                },
                confirmButton = {
                    Button(
                        onClick = {
                            onAdvanceStage(
                                order.id,
                                targetStage,
                                targetStage == "preheat" && hseChecked,
                                stageTempText.toDoubleOrNull(),
                                stagePressText.toDoubleOrNull(),
                            )
                            hseChecked = false
                            stageOrder = null
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = Emerald600),
                    ) { ConfirmStageLabel() }
                },
                dismissButton = { TextButton(onClick = { stageOrder = null }) { StageCancelLabel() } },
            )
        }

        // Only free-text notes are edited here, so the handover carries no readings.
        handoverOrder?.let { order ->
            AlertDialog(
                // Sized by the dialog itself: a platform-width one never settles around its text fields under Robolectric.
                properties = DialogProperties(usePlatformDefaultWidth = false),
                onDismissRequest = { handoverOrder = null },
                title = { Text("تسليم وردية (${order.orderNumber})") },
                text = {
                    OutlinedTextField(
                        value = handoverNotes,
                        onValueChange = { handoverNotes = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { HandoverNotesLabel() },
                    )
                },
                confirmButton = {
                    Button(onClick = {
                        onRecordHandover(
                            order.id,
                            handoverNotes,
                            null,
                            null,
                        )
                        handoverNotes = ""
                        handoverOrder = null
                    }) { ConfirmHandoverLabel() }
                },
                dismissButton = { TextButton(onClick = { handoverOrder = null }) { HandoverCancelLabel() } },
            )
        }
    }
}

/**
 * Draws one order as a card: status chip, input item, notes, weight figures, optional cost and
 * action buttons. The buttons shown depend on the status, and the card only forwards clicks to its
 * lambdas.
 */
@Composable
internal fun ProductionOrderCard(
    dto: ProductionOrderDto,
    onStartClick: () -> Unit,
    onCloseClick: () -> Unit,
    onStageClick: () -> Unit = {},
    onHandoverClick: () -> Unit = {},
    onPrintClick: () -> Unit = {},
) {
    // Lowercased once so every status check below is case-insensitive. "RUNNING" and "running"
    // both get the amber chip and the close actions.
    val status = dto.status.lowercase()
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    dto.orderNumber,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
                // Any status outside the listed ones, including "planned", "draft" and "", falls
                // through to the neutral outline-colored chip.
                val (statusLabel, statusColor) = when (status) {
                    "completed", "closed" -> "مكتمل" to Emerald600
                    "in_progress", "running" -> "قيد التشغيل" to Amber500
                    "cancelled" -> "ملغى" to MaterialTheme.colorScheme.error
                    else -> "مخطط" to MaterialTheme.colorScheme.outline
                }
                // The chip background is the status color at 15% alpha, so label and background
                // always share one hue.
                Surface(shape = RoundedCornerShape(6.dp), color = statusColor.copy(alpha = 0.15f)) {
                    ProductionOrderStatusLabel(statusLabel, statusColor)
                }
            }
            Spacer(Modifier.height(6.dp))
            Text(
                "صنف الخام: ${dto.inputItemId}",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Null, empty or whitespace-only notes take no space at all.
            dto.notes?.takeIf { it.isNotBlank() }?.let { notes ->
                Text(
                    notes,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Spacer(Modifier.height(10.dp))
            HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Planned, actual input and actual output columns always show, even at 0 kg. The
                // loss column appears only when it is positive.
                Column {
                    Text(
                        "المخطط",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Text(
                        "${dto.plannedInputKg} كجم",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                Column {
                    Text(
                        "المدخل الفعلي",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Text(
                        "${dto.inputKg} كجم",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                Column {
                    Text(
                        "الناتج الفعلي",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Text(
                        "${dto.outputKg} كجم",
                        color = if (dto.outputKg > 0) Emerald600 else MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // `lossBps` is in basis points. Dividing by 100.0 gives a percent: 250 shows as
                // "2.5%". Zero or negative loss hides the column.
                if (dto.lossBps > 0) {
                    Column {
                        Text(
                            "الفاقد",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        Text(
                            "${dto.lossBps / 100.0}%",
                            color = Amber500,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
            // The cost panel appears only when `totalCostMinor` is non-null. A value of 0 still
            // shows it.
            dto.totalCostMinor?.let {
                Spacer(Modifier.height(10.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
                ) {
                    TotalCostContent(dto)
                }
            }

            // An empty status counts as startable, so an order with no status yet still gets the
            // start button.
            val canStart = status in listOf("planned", "draft", "")
            // Start and close are mutually exclusive, because no status is in both lists.
            // Completed or cancelled orders get no action row.
            val canClose = status in listOf("in_progress", "running")

            if (canStart || canClose) {
                Spacer(Modifier.height(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (canStart) {
                        Button(
                            onClick = onStartClick,
                            colors = ButtonDefaults.buttonColors(containerColor = Emerald600),
                            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
                        ) { StartButtonLabel() }
                    }
                    // The stage, handover and close buttons are all tied to the running states. An
                    // order that is not running offers none of them.
                    if (canClose) {
                        OutlinedButton(
                            onClick = onStageClick,
                            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
                        ) { StageButtonLabel(dto) }
                        Spacer(Modifier.width(6.dp))
                        OutlinedButton(
                            onClick = onHandoverClick,
                            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
                        ) { HandoverButtonLabel() }
                        Spacer(Modifier.width(6.dp))
                        Button(
                            onClick = onCloseClick,
                            colors = ButtonDefaults.buttonColors(containerColor = Amber500),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                        ) { CloseButtonLabel() }
                    }
                }
                // The print button sits inside the same condition, so completed or cancelled cards
                // show no print action either.
                IconButton(onClick = onPrintClick) { PrintIcon() }
            }
        }
    }
}

/** The reactor stages in their running order; the stage button offers the one after the current. */
private val STAGES = listOf("loading", "preheat", "pyrolysis", "cooling", "discharge")

/** The standard's main output, so closing books the product rather than the raw input. */
private fun mainOutputItemId(state: AppUiState, order: ProductionOrderDto): String {
    val outputs = state.productionStandards.firstOrNull { it.id == order.standardId }?.outputs.orEmpty()
    return (outputs.firstOrNull { it.treatment == "main" } ?: outputs.firstOrNull())?.itemId ?: order.inputItemId
}

private fun money(minor: Long): String = "${egp(minor)} ج.م"

@Composable
private fun ProductionOrdersHeader(onRefresh: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            "أوامر الإنتاج والتشغيل",
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
        )
        IconButton(onClick = onRefresh) { Icon(Icons.Filled.Refresh, contentDescription = "تحديث") }
    }
}

@Composable
private fun EmptyOrdersMessage() {
    Text("لا توجد أوامر إنتاج بعد", color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** One list row: the order's card, whose buttons fill the dialog slots of the screen. */
@Composable
private fun ProductionOrderItemContent(
    orders: List<ProductionOrderDto>,
    index: Int,
    onPrint: (String, String) -> Unit,
    setStarting: (ProductionOrderDto?) -> Unit,
    setInputKgText: (String) -> Unit,
    setClosing: (ProductionOrderDto?) -> Unit,
    setOutputKgText: (String) -> Unit,
    setStage: (ProductionOrderDto?) -> Unit,
    setTargetStage: (String) -> Unit,
    setHandover: (ProductionOrderDto?) -> Unit,
) {
    val dto = orders[index]
    ProductionOrderCard(
        dto = dto,
        onStartClick = {
            // The planned weight is offered as the start weight; the operator corrects it.
            setInputKgText(if (dto.plannedInputKg > 0) dto.plannedInputKg.toString() else "")
            setStarting(dto)
        },
        onCloseClick = {
            setOutputKgText("")
            setClosing(dto)
        },
        onStageClick = {
            setTargetStage(nextStage(dto.currentStage))
            setStage(dto)
        },
        onHandoverClick = { setHandover(dto) },
        onPrintClick = { onPrint(dto.id, "production_order") },
    )
}

private fun nextStage(current: String?): String {
    val i = STAGES.indexOf(current ?: "loading")
    return STAGES.getOrNull(i + 1) ?: STAGES.last()
}

@Composable private fun InputKgLabel() = Text("وزن المدخلات الفعلي (كجم)")
@Composable private fun StartConfirmLabel() = Text("بدء التشغيل")
@Composable private fun StartCancelLabel() = Text("إلغاء")
@Composable private fun OutputKgLabel() = Text("وزن الناتج الرئيسي (كجم)")
@Composable private fun CloseConfirmLabel() = Text("تأكيد الإغلاق")
@Composable private fun CloseCancelLabel() = Text("إلغاء")
@Composable private fun StageTempLabel() = Text("حرارة الغاز (°C)")
@Composable private fun StagePressLabel() = Text("الضغط (بار)")
@Composable private fun ConfirmStageLabel() = Text("نقل المرحلة")
@Composable private fun StageCancelLabel() = Text("إلغاء")
@Composable private fun HandoverNotesLabel() = Text("ملاحظات التسليم")
@Composable private fun ConfirmHandoverLabel() = Text("تسجيل التسليم")
@Composable private fun HandoverCancelLabel() = Text("إلغاء")
@Composable private fun StartButtonLabel() = Text("بدء")
@Composable private fun HandoverButtonLabel() = Text("تسليم")
@Composable private fun CloseButtonLabel() = Text("إغلاق")
@Composable private fun PrintIcon() = Icon(Icons.Filled.Print, contentDescription = "طباعة")

@Composable
private fun ProductionOrderStatusLabel(label: String, color: Color) {
    Text(
        label,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        color = color,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelSmall,
    )
}

@Composable
private fun StageButtonLabel(dto: ProductionOrderDto) {
    Text(if (dto.currentStage == null) "المرحلة" else "المرحلة: ${dto.currentStage}")
}

@Composable
private fun TotalCostContent(dto: ProductionOrderDto) {
    Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text("التكلفة الإجمالية: ${money(dto.totalCostMinor ?: 0L)}", fontWeight = FontWeight.Bold)
        dto.rawCostMinor?.let { Text("تكلفة الخام: ${money(it)}", style = MaterialTheme.typography.bodySmall) }
        dto.conversionStdMinor?.let { Text("تكلفة التحويل القياسية: ${money(it)}", style = MaterialTheme.typography.bodySmall) }
        dto.outputs.forEach { out ->
            Text(
                "${out.itemId}: ${out.qtyKg} كجم" + (out.unitCostMinor?.let { " • ${money(it)}/كجم" } ?: ""),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
