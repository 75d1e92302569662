/*
 * Holds the shared helpers for the quick screen's action list and money display. NATIVE_FORMS is
 * the set of action keys that get a native form. actionVisual gives each key its icon and tint.
 * The two money helpers convert between pound text and whole minor units (hundredths), so amounts
 * are kept as Long values and only turned back into decimals for display. None of these hold
 * state, so they can be called from any composable in any order.
 */
package pro.zaldetra.m1.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.NorthEast
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RemoveCircle
import androidx.compose.material.icons.filled.ReportProblem
import androidx.compose.material.icons.filled.Scale
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Science
import androidx.compose.material.icons.filled.SouthWest
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.Warning
import androidx.compose.ui.graphics.Color
import pro.zaldetra.m1.ui.theme.Amber600
import pro.zaldetra.m1.ui.theme.CoolGray
import pro.zaldetra.m1.ui.theme.Emerald600
import pro.zaldetra.m1.ui.theme.Rose600
import pro.zaldetra.m1.ui.theme.RoyalBlue600
import androidx.compose.ui.graphics.vector.ImageVector
import java.util.Locale
import kotlin.math.roundToLong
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import pro.zaldetra.m1.data.QuickData
import pro.zaldetra.m1.ui.AppUiState
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.ui.text.input.KeyboardType
import pro.zaldetra.m1.data.QuickParty
import androidx.compose.material3.FilterChip
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.material.icons.filled.Article
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.NotificationImportant
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Security
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import pro.zaldetra.m1.data.QuickDailyContext
import pro.zaldetra.m1.data.QuickPlantContext
import pro.zaldetra.m1.data.QuickResult
import org.json.JSONArray
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.res.stringResource
import pro.zaldetra.m1.R
import android.content.Context
import android.content.Intent
import androidx.compose.material3.OutlinedButton
import androidx.compose.foundation.background
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Switch
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import pro.zaldetra.m1.data.QuickActionDef
import pro.zaldetra.m1.data.QuickCompletion
import pro.zaldetra.m1.data.QuickDoc
import pro.zaldetra.m1.data.QuickNeededItem
import pro.zaldetra.m1.data.QuickOrderDetail
import pro.zaldetra.m1.data.QuickPendingApproval
import pro.zaldetra.m1.data.QuickPulse
import pro.zaldetra.m1.data.QuickRef
import pro.zaldetra.m1.data.QuickStandardOutput
import pro.zaldetra.m1.data.QuickStrip
import pro.zaldetra.m1.data.SearchDocItem

// Action keys that have a native form on the quick screen.
val NATIVE_FORMS = setOf("sale", "purchase", "in", "out", "scrap_purchase",
    "start_order", "close_order", "run_hours_calculator", "report_stop", "meter_reading",
    "quality_result", "maintenance_wo", "approve_standard", "review_alerts", "waste_today",
    "stock_correction", "customer_return", "supplier_return",
    "wallet_collect", "wallet_pay", "cheque_deposit", "cheque_collect", "cheque_bounce",
    "bank_statement_photo", "pending_approvals")

// Parses a pound amount (thousands commas allowed) into minor units; unparsable input gives 0.
private fun toMinor(pounds: String): Long =
    ((pounds.replace(",", "").toDoubleOrNull() ?: 0.0) * 100).roundToLong()

/**
 * Maps an action key to its icon and ARGB tint by exact, case-sensitive match. Every key in
 * NATIVE_FORMS has its own branch. Any other key falls to the camera icon in slate, so it never
 * throws. Some keys share an icon and differ only by colour, such as the two returns, and wallet
 * collect versus wallet pay.
 */
fun actionVisual(key: String): Pair<ImageVector, Color> = when (key) {
    "sale" -> Icons.Filled.NorthEast to Emerald600
    "purchase" -> Icons.Filled.SouthWest to Color(0xFF0284C7)
    "in" -> Icons.Filled.AddCircle to Color(0xFF0D9488)
    "out" -> Icons.Filled.RemoveCircle to Amber600
    "start_order" -> Icons.Filled.PlayArrow to Emerald600
    "close_order" -> Icons.Filled.Flag to Color(0xFF0D9488)
    "meter_reading" -> Icons.Filled.Bolt to Amber600
    "report_stop" -> Icons.Filled.ReportProblem to Rose600
    "waste_today" -> Icons.Filled.Analytics to Color(0xFF1E293B)
    "quality_result" -> Icons.Filled.Science to Color(0xFF0891B2)
    "maintenance_wo" -> Icons.Filled.Build to Color(0xFFEA580C)
    "scrap_purchase" -> Icons.Filled.Scale to Color(0xFF4F46E5)
    "customer_return" -> Icons.Filled.Undo to Rose600
    "supplier_return" -> Icons.Filled.Undo to Color(0xFFEA580C)
    "stock_correction" -> Icons.Filled.EditNote to Amber600
    "review_alerts" -> Icons.Filled.Notifications to Color(0xFFDC2626)
    "bank_statement_photo" -> Icons.Filled.PhotoCamera to Color(0xFF4338CA)
    "run_hours_calculator" -> Icons.Filled.Schedule to Color(0xFF0284C7)
    "approve_standard" -> Icons.Filled.Verified to Color(0xFF7C3AED)
    // Treasury actions.
    "wallet_collect" -> Icons.Filled.AccountBalanceWallet to Emerald600
    "wallet_pay" -> Icons.Filled.AccountBalanceWallet to Color(0xFFB45309)
    "cheque_deposit" -> Icons.Filled.AccountBalance to RoyalBlue600
    "cheque_collect" -> Icons.Filled.CheckCircle to Color(0xFF0D9488)
    "cheque_bounce" -> Icons.Filled.Warning to Color(0xFFBE123C)
    "pending_approvals" -> Icons.Filled.FactCheck to Color(0xFF6D28D9)
    else -> Icons.Filled.PhotoCamera to Color(0xFF334155)
}

/*
 * Chooses what the quick-action tab shows from the app state: a spinner until quick data arrives,
 * a notice when the path is disabled, or one of three views. A remembered string drives
 * navigation. Empty means home, "completion" means the completion list, and any other value is the
 * key of a form. QuickHome lists the actions that quick data grants and
 * reports a tap by setting that string to the action's key. Going back resets the string to empty,
 * then calls onClearResult and onRefresh in that order.
 */
// Entry composable that picks the screen to draw from the quick-action state:
// a loading indicator, a disabled notice, or the home, completion or form view.
@Composable
fun QuickScreen(
    state: AppUiState,
    running: Boolean,
    onRun: (name: String, payload: JSONObject) -> Unit,
    onAction: (action: String, row: JSONObject, value: String) -> Unit,
    onClearResult: () -> Unit,
    onOpenWebsitePhoto: () -> Unit,
    onRefresh: () -> Unit,
) {
    val qd = state.quickData
    // This is called before the early returns, so the chosen screen is kept while the loading or
    // disabled branches show. Because it uses remember and not rememberSaveable, it resets to home
    // when the activity is recreated.
    var screen by remember { mutableStateOf("") }
    // قبل وصول البيانات يُعرض مؤشر تحميل
    if (qd == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        return
    }
    // إن ترك المستخدم المسار داخل الإعدادات (enabled صار false) لا نعرض أزرار قديمة
    if (!qd.enabled) {
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("المسار السريع غير مفعّل", fontSize = 18.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(8.dp))
            Text("لا توجد عمليات سريعة لوظيفتك في هذه الشركة. في شركة التجارة يفعّله المالك من الإعدادات: «شركة يديرها شخص واحد».",
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        return
    }
    // الرجوع من فورم/قائمة يعني دائماً الرئيسية، ويمسح نتيجة عملية سابقة
    val onBack = remember(onClearResult, onRefresh) { { screen = ""; onClearResult(); onRefresh() } }
    when (screen) {
        "" -> QuickHome(qd, { screen = it }, onOpenWebsitePhoto)
        "completion" -> CompletionList(qd, running, onAction, onBack)
        else -> QuickFormScreen(screen, qd, state, onRun, onBack)
    }
}

// -------- رئيسية المسار السريع — شكل هوية المشروع (القسم «عمليات سريعة») --------
// مربعات رمزية بحد لوني خفيف + اسم واضح + وصف — بلا صور ولا سهم.

private class QA(val key: String, val icon: String, val label: String, val sub: String, val color: String)

/**
 * The list order is the order the cards appear in. Most labels come from QuickData titles, but the
 * customer_payment label is fixed text. The list is rebuilt on every call.
 */
private fun labels(qd: QuickData) = listOf(
    QA("purchase_invoice", "towing", qd.purchaseInvoiceTitle, "شراء مخزون / أصول وإثبات المورد", "900000"),
    QA("sale_invoice", "bolt", qd.saleInvoiceTitle, "بيع منتج أو مصروف / تحصيل فوري", "0044A8"),
    QA("payment_out", "sendmoney", qd.paymentOutTitle, "دفعة مالك أو مورد", "C62828"),
    QA("payment_in", "receivemoney", qd.paymentInTitle, "تحصيل دفعة من عقار", "1565C0"),
    QA("office_transfer", "swap", qd.transferTitle, "تحويل بين الحسابات / البنوك", "EF6C00"),
    QA("customer_payment", "construction", "دفعة من مستأجر", "مبلغ واحد — يوزّعه التطبيق أو تراجعه يدوياً", "EF6C00"),
    QA("expense", "wallet", qd.expenseTitle, "رواتب، مواصلات، ضيافة، مكتبيات", "F59E0B"),
    QA("completion", "doneall", qd.completionTitle, "إقفال يوم / شهر / سنة", "2E7D32"),
)

@Composable
private fun QuickHomeTrading(qd: QuickData, onPick: (String) -> Unit, onOpenWebsitePhoto: () -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("عمليات سريعة", fontSize = 11.sp, color = Muted, modifier = Modifier.padding(horizontal = 4.dp))
        labels(qd).forEach { qa ->
            if (!qd.forOperator(qa.key)) return@forEach   // الموظف/الإداري لا يرى أزراراً لا يملك صلاحياتها
            // Only these three keys can carry a badge. The others get "", which is blank, so no
            // badge line is drawn for them.
            val badge = when (qa.key) {
                "purchase_invoice" -> qd.purchaseInvoiceBadge
                "sale_invoice" -> qd.saleInvoiceBadge
                "expense" -> qd.expenseBadge
                else -> ""
            }
            Column(
                Modifier.fillMaxWidth().card(20, shadow = true).clickable { onPick(qa.key) }
                    .padding(horizontal = 12.dp, vertical = 11.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // مربع رمزي بحد لوني خفيف (بلا صورة، بلا سهم)
                    Box(
                        Modifier.size(40.dp).clip(RoundedCornerShape(11.dp)).border(1.5.dp, Color(android.graphics.Color.parseColor("#${qa.color}").toLong() or 0xFF000000L), RoundedCornerShape(11.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The icon is tinted with the same colour as the border, so each card's
                        // frame and symbol match.
                        extIcon(qa.icon, tint = Color(android.graphics.Color.parseColor("#${qa.color}").toLong() or 0xFF000000L), size = 17.dp)
                    }
                    Spacer(Modifier.width(11.dp))
                    // weight(1f) gives this column all the row width left after the 40dp box and
                    // the 11dp spacer.
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(qa.label, fontSize = 13.sp, fontWeight = FontWeight.Bold, color = DarkBlue)
                        Spacer(Modifier.height(1.dp))
                        Text(qa.sub, fontSize = 10.sp, color = Muted)
                    }
                }
                // The badge sits under the icon row, centred by the card column, and takes space
                // only when the text is not blank.
                if (badge.isNotBlank()) Text(badge, fontSize = 10.sp, color = Orange, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 2.dp))
            }
        }
    }
}

/*
 * Builds the quick home screen as one lazy vertical list from QuickData, adding each section only
 * when its data is present and non-empty, in a fixed order: header, strip, setup, needed items,
 * pulse, actions, recent documents, completion. A remembered boolean chooses between all actions
 * and the first six. Small helpers read and write the query and show-all states.
 */
private fun quickScreenQuery(state: MutableState<String>): String {
    return state.value
}

// Clears the query, then runs both callbacks in order.
private fun quickScreenClearAndNotify(onClear: () -> Unit, onDone: () -> Unit, state: MutableState<String>) {
    quickScreenSetQuery(state, "")
    onClear()
    onDone()
}

@Composable
private fun QuickHome(data: QuickData, onPick: (String) -> Unit, onOpenWebsitePhoto: () -> Unit) {
    // remember keeps the toggle across recompositions, starting collapsed, and resets it when
    // QuickHome leaves composition.
    val showAll: MutableState<Boolean> = remember { mutableStateOf(false) }
    // Only the first six actions are shown until the user expands the list.
    val visibleActions = if (quickHomeShowAll(showAll)) data.actions else data.actions.take(6)
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { QuickHeader(data) }
        data.home?.strip?.let { strip ->
            item { QuickStripCard(strip, data) }
        }
        // All three must hold: home present, isEmptyCompany true, and at least one setup step.
        if (data.home != null && data.home.isEmptyCompany && data.home.setupSteps.isNotEmpty()) {
            item { QuickSetupCard(data) }
        }
        // takeIf turns an empty list into null, so neither the header nor any rows are added.
        data.home?.neededNow?.takeIf { it.isNotEmpty() }?.let { neededNow ->
            item { QuickNeededHeader(neededNow) }
            items(neededNow) { needed -> QuickNeededRow(needed, onPick) }
        }
        // The pulse card is only shown when there is no strip.
        if (data.home?.strip == null) {
            data.pulse?.let { pulse ->
                item { QuickPulseCard(pulse) }
            }
        }
        item {
            // The header gets the current flag and a setter, so changing it recomputes
            // visibleActions on the next recomposition.
            QuickActionsHeader(data, quickHomeShowAll(showAll)) { setQuickHomeShowAll(showAll, it) }
        }
        items(visibleActions) { action -> QuickActionRow(action, onOpenWebsitePhoto, onPick) }
        // Same rule as above: an empty recent list adds no header.
        data.home?.myRecentDocuments?.takeIf { it.isNotEmpty() }?.let { myRecentDocuments ->
            item { QuickRecentHeader() }
            items(myRecentDocuments) { document -> QuickRecentRow(document) }
        }
        data.completion?.let { completion ->
            item { QuickCompletionCard(completion, onPick) }
        }
    }
}

private fun quickHomeShowAll(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setQuickHomeShowAll(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/*
 * Renders a party picker. A query field filters the caller's parties into at most eight tappable
 * rows, and tapping a row reports a key upward through onIdChange while the caller keeps the
 * selection in selectedId. When onCreateParty is given, a button opens a dialog whose confirm
 * hands a new QuickParty to that callback and then selects it by name. Typing and dialog state
 * stay local, so the caller only sees finished selections and created parties.
 */
// Party picker: a search field, up to eight matching parties and an optional add-party dialog.
@Composable
private fun PartyChooser(
    parties: List<QuickParty>,
    selectedId: String,
    onIdChange: (String) -> Unit,
    hint: String,
    kind: String = "supplier",
    onCreateParty: ((QuickParty) -> Unit)? = null,
) {
    // These fields use plain remember, so they persist across recompositions of this chooser but
    // are never reported to the caller.
    var query by remember { mutableStateOf("") }
    var dialogOpen by remember { mutableStateOf(false) }
    var newName by remember { mutableStateOf("") }
    var newPhone by remember { mutableStateOf("") }
    var newTax by remember { mutableStateOf("") }
    // The query is trimmed before matching and contains is case-sensitive, so " Sam " finds
    // "Samir" but not "sam". A blank query skips filtering and shows the first eight parties in
    // list order.
    val shown = if (query.isBlank()) parties.take(8) else parties.filter { it.name.contains(query.trim()) }.take(8)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Typing only narrows the rows and never changes the selection by itself.
        OutlinedTextField(query, { query = it }, label = { Text(hint) }, singleLine = true, modifier = Modifier.weight(1f))
        // Without onCreateParty the add button is omitted, so the dialog can never open.
        if (onCreateParty != null) {
            // The label uses the customer wording only when kind is exactly "customer". Any other
            // kind gets the supplier wording.
            FilledTonalButton(
                onClick = { dialogOpen = true },
                modifier = Modifier.height(52.dp),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
            ) { Text(if (kind == "customer") "+ عميل" else "+ مورد", fontSize = 12.sp, fontWeight = FontWeight.Bold) }
        }
    }
    Spacer(Modifier.height(8.dp))
    // Each row compares its id with selectedId to choose between the filled green style with white
    // text and the plain surface style.
    shown.forEach { party ->
        val selected = party.id == selectedId
        // Tapping sends the party id, or the name when the id is blank, so parties without an id
        // are identified by their name.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 3.dp)
                .heightIn(min = 48.dp)
                .clickable { onIdChange(party.id.ifBlank { party.name }) },
            shape = RoundedCornerShape(12.dp),
            color = if (selected) Emerald600 else MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, if (selected) Emerald600 else MaterialTheme.colorScheme.outlineVariant),
        ) {
            Text(party.name, modifier = Modifier.padding(12.dp), color = if (selected) Color.White else MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
        }
    }
    // Whether there are no parties at all or no matches, an empty result shows this message
    // instead of rows.
    if (shown.isEmpty()) Text("لا توجد نتيجة.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    if (dialogOpen) {
        // Dismissing closes the dialog but keeps any typed values, so they reappear on the next
        // opening.
        AlertDialog(
            onDismissRequest = { dialogOpen = false },
            title = { Text(if (kind == "customer") "إضافة عميل جديد في الميدان" else "إضافة مورد جديد في الميدان", fontWeight = FontWeight.Black) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("يُضاف كطرف معلّق للاستخدام الفوري على هذا المستند.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    // Name is the only required field, and confirm stays disabled while it is
                    // blank. On confirm, the party is created with an empty id and the trimmed
                    // name and phone, then selected by its trimmed name, and the name and phone
                    // fields are cleared.
                    OutlinedTextField(newName, { newName = it }, label = { Text("الاسم *") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(newPhone, { newPhone = it }, label = { Text("الهاتف") }, singleLine = true, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                    OutlinedTextField(newTax, { newTax = it }, label = { Text("الرقم الضريبي") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                }
            },
            confirmButton = {
                Button(onClick = {
                    val name = newName.trim()
                    if (name.isBlank()) return@Button
                    onCreateParty?.invoke(QuickParty(id = "", name = name, phone = newPhone.trim()))
                    onIdChange(name)
                    dialogOpen = false
                    newName = ""
                    newPhone = ""
                }, enabled = newName.isNotBlank()) { Text("حفظ وترشيح") }
            },
            dismissButton = { TextButton(onClick = { dialogOpen = false }) { Text("إلغاء") } },
        )
    }
}

/*
 * Small accessors read or set Compose MutableState values and forward a QuickParty's id, while
 * MethodPicker draws one FilterChip per payment method key and reports taps to its caller.
 */
// State and selection helpers for the party chooser, and the method picker row of filter chips.
private fun partyChooserLambda32(state: MutableState<String>): String = state.value

private fun partyChooserLambda35(state: MutableState<Boolean>): Boolean= state.value

/**
 * Setting state.value makes Compose recompose whatever read this state.
 */
private fun partyChooserLambda36(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun partyChooserLambda38(state: MutableState<String>): String = state.value

private fun partyChooserLambda41(state: MutableState<String>): String = state.value

private fun partyChooserLambda44(state: MutableState<String>): String = state.value

// Passes the picked party's id on to the callback.
private fun partyChooserLambda52(
    onPick: (String) -> Unit,
    p: QuickParty
)=onPick(p.id)

/**
 * MethodPicker keeps no state, so a tapped chip shows as selected only after the caller passes
 * that key back as selected.
 */
@Composable
internal fun MethodPicker(selected: String, onSelect: (String) -> Unit) {
    // The first of each pair goes to onSelect and is compared with selected. The second is the
    // chip's label. A selected value that matches no key leaves every chip unselected.
    val items = listOf("cash" to "نقدي", "bank_transfer" to "تحويل", "cheque" to "شيك")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items.forEach { (k, label) ->
            FilterChip(
                selected = selected == k,
                onClick = { onSelect(k) },
                label = { Text(label) },
                modifier = Modifier.heightIn(min = 48.dp)
            )
        }
    }
}

/*
 * Shows a full-screen quick-entry form for one action chosen by `key`. The layout has a header
 * with the action's title and a close button, a scrolling body built by `quickLazyContent`, and a
 * save button whose click handler comes from `quickSaveAction`. `QuickFormScreen` creates every
 * form field as remembered Compose state and hands the same state holders to both helpers, so
 * values edited in the list are the ones the save action reads. Once `state.quickResult` is
 * non-null the save button disappears. While `state.quickBusy` is true the button is disabled and
 * shows a spinner.
 */
/**
 * Renders the form for the action whose key matches `key` and reports a save through `onSave` as a
 * name plus a `JSONObject`. `onClose` is wired only to the header button and to the lazy content.
 */
@Composable
private fun QuickFormScreen(
  key: String,
  data: QuickData,
  state: AppUiState,
  onSave: (String, JSONObject) -> Unit,
  onClose: () -> Unit
) {
  // When no action in `data.actions` has this key, `def` is null and the header shows the raw key
  // instead of `labelAr`.
  val def = data.actions.firstOrNull { it.key == key }
  val title = def?.labelAr ?: key
  val plantCtx = data.plantContext
  // The two flags overlap on "sale". For "sale" both flags are true, for "purchase" only
  // `withLines` is true, for "in" only `customerParty` is true, and for any other key both are
  // false.
  val withLines = key == "sale" || key == "purchase"
  val customerParty = key == "sale" || key == "in"
  // Every field uses `remember` with no keys, so its value survives recomposition. If this
  // composable stays in place while `key` changes, fields keep what was already typed and are not
  // reset to the defaults below.
  val partyId = remember { mutableStateOf("") }
  // Defaults to the first site's id, or an empty string when `data.sites` is empty. The item,
  // wallet and context-based fields below follow the same first-or-empty rule.
  val siteId = remember { mutableStateOf(data.sites.firstOrNull()?.id ?: "") }
  val lines = remember { mutableStateMapOf<String, String>() }
  val prices = remember { mutableStateMapOf<String, String>() }
  val issueInvoice = remember { mutableStateOf(true) }
  val received = remember { mutableStateOf(false) }
  val amount = remember { mutableStateOf("") }
  val payTab = remember { mutableStateOf("cash") }
  val chequeNumber = remember { mutableStateOf("") }
  val bankName = remember { mutableStateOf("") }
  val itemQuery = remember { mutableStateOf("") }
  val truckPlate = remember { mutableStateOf("") }
  val grossKg = remember { mutableStateOf("") }
  val tareKg = remember { mutableStateOf("") }
  val impurity = remember { mutableStateOf("0") }
  val pricePerTon = remember { mutableStateOf("") }
  val itemId = remember { mutableStateOf(data.items.firstOrNull()?.itemId ?: "") }
  val payment = remember { mutableStateOf("credit") }
  // Plant defaults come from `plantContext`, which may be null. In that case the standard, reactor
  // and shift fields all start empty.
  val standardId = remember { mutableStateOf(plantCtx?.defaultStandardId ?: "") }
  val reactorId = remember { mutableStateOf(plantCtx?.defaultReactorId ?: "") }
  val shiftCode = remember { mutableStateOf(plantCtx?.defaultShiftCode ?: "") }
  val inputKg = remember { mutableStateOf("1000") }
  val basis = remember { mutableStateOf("input_weight") }
  val plannedRunHours = remember { mutableStateOf("8") }
  val runHours = remember { mutableStateOf("8") }
  val orderId = remember { mutableStateOf(plantCtx?.openOrders?.firstOrNull()?.id ?: "") }
  val outputQtys = remember { mutableStateMapOf<String, String>() }
  val actualRunHours = remember { mutableStateOf("") }
  val runHoursReason = remember { mutableStateOf("") }
  val qcOrderId = remember { mutableStateOf(plantCtx?.openOrders?.firstOrNull()?.id ?: "") }
  val qcItemId = remember { mutableStateOf(data.items.firstOrNull()?.itemId ?: "") }
  val qcOutcome = remember { mutableStateOf("pass") }
  val qcNotes = remember { mutableStateOf("") }
  val approveStandardId = remember { mutableStateOf(plantCtx?.draftStandards?.firstOrNull()?.id ?: "") }
  val alertId = remember { mutableStateOf(plantCtx?.openAlerts?.firstOrNull()?.id ?: "") }
  val alertAction = remember { mutableStateOf("acknowledge") }
  val alertNote = remember { mutableStateOf("خطأ تشغيل") }
  val alertActionTaken = remember { mutableStateOf("") }
  val stopOrderId = remember { mutableStateOf(plantCtx?.openOrders?.firstOrNull()?.id ?: "") }
  val stopReason = remember { mutableStateOf("عطل") }
  val stopDescription = remember { mutableStateOf("") }
  val meterAssetId = remember { mutableStateOf(plantCtx?.machines?.firstOrNull()?.id ?: "") }
  val meterKwh = remember { mutableStateOf("") }
  val maintenanceAssetId = remember { mutableStateOf(plantCtx?.machines?.firstOrNull()?.id ?: "") }
  val maintenanceTitle = remember { mutableStateOf("") }
  val downtimeMinutes = remember { mutableStateOf("0") }
  val dailyCtx = data.dailyContext
  val sourceType = remember { mutableStateOf("goods_receipt") }
  val grnLineReason = remember { mutableStateOf("wrong_qty") }
  // The initial source depends on the action. For "customer_return" it is the first recent
  // delivery note; for any other key it is the first recent receipt. `dailyCtx` is read without a
  // null check, so `dailyContext` must be non-null here.
  val sourceId = remember { mutableStateOf(if (key == "customer_return") dailyCtx.recentDeliveryNotes.firstOrNull()?.id ?: "" else dailyCtx.recentReceipts.firstOrNull()?.id ?: "") }
  val sourceItemId = remember { mutableStateOf("") }
  val sourceDisposition = remember { mutableStateOf("sellable") }
  val sourceQty = remember { mutableStateOf("") }
  val reason = remember { mutableStateOf("") }
  val walletId = remember { mutableStateOf(data.wallets.firstOrNull()?.id ?: "") }
  val chequeId = remember { mutableStateOf(dailyCtx.cheques.firstOrNull()?.id ?: "") }
  val settlementBankId = remember { mutableStateOf(dailyCtx.bankAccounts.firstOrNull()?.id ?: "") }
  val scannedText = remember { mutableStateOf("") }
  // Read once per composition. It decides both what the lazy body shows and whether the save
  // button exists.
  val screenResult = state.quickResult
  Column(Modifier.fillMaxSize()) {
    Row(
      Modifier
        .fillMaxWidth()
        .padding(12.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.SpaceBetween
    ) {
      Text(title, fontWeight = FontWeight.Black, fontSize = 19.sp)
      IconButton(onClick = onClose, modifier = Modifier.size(48.dp)) { QuickFormCloseIcon() }
    }
    HorizontalDivider()
    // The content lambda is rebuilt only when one of the listed keys changes. The mutable state
    // holders are not keys because they are the same remembered objects for the screen's lifetime,
    // so their current values are read through them rather than captured.
    val lazyScope = remember(screenResult, onClose, key, data, plantCtx, dailyCtx, onSave, customerParty, withLines, state) {
      quickLazyContent(screenResult, key, plantCtx, dailyCtx, withLines, data, state, onClose, partyId, itemId, truckPlate, grossKg, tareKg, impurity, pricePerTon, payment, standardId, basis, reactorId, inputKg, plannedRunHours, orderId, outputQtys, actualRunHours, qcOrderId, qcItemId, qcOutcome, qcNotes, approveStandardId, alertId, alertAction, alertNote, alertActionTaken, runHours, stopOrderId, stopReason, stopDescription, meterAssetId, meterKwh, maintenanceAssetId, maintenanceTitle, downtimeMinutes, sourceType, sourceId, sourceItemId, sourceQty, grnLineReason, reason, sourceDisposition, walletId, amount, chequeNumber, chequeId, bankName, settlementBankId, scannedText, onSave, customerParty, siteId, lines, itemQuery, prices, issueInvoice, received, payTab)
    }
    // `weight(1f)` gives the list all height left after the header and button. This keeps the save
    // button pinned at the bottom while the form scrolls.
    LazyColumn(
      Modifier
        .weight(1f)
        .padding(horizontal = 16.dp),
      contentPadding = PaddingValues(vertical = 12.dp),
      verticalArrangement = Arrangement.spacedBy(10.dp),
      content = lazyScope
    )
    // With a result present, the form becomes read-only output and no further save can be
    // triggered from this screen.
    if (screenResult == null) {
      // Remembered on a smaller key set than the content, and `state` is neither a key nor passed
      // in. The action sees field edits only through the shared state holders, which it reads when
      // clicked.
      val saveAction = remember(plantCtx, key, data, onSave, withLines) {
        quickSaveAction(key, plantCtx, onSave, outputQtys, lines, withLines, siteId, partyId, itemId, data, truckPlate, grossKg, tareKg, impurity, pricePerTon, payment, standardId, reactorId, shiftCode, inputKg, basis, plannedRunHours, orderId, actualRunHours, runHoursReason, qcOrderId, qcItemId, qcOutcome, qcNotes, approveStandardId, alertId, alertAction, alertNote, alertActionTaken, runHours, stopOrderId, stopReason, stopDescription, meterAssetId, meterKwh, maintenanceAssetId, maintenanceTitle, downtimeMinutes, sourceType, sourceId, sourceItemId, sourceQty, grnLineReason, reason, sourceDisposition, walletId, amount, chequeNumber, chequeId, bankName, settlementBankId, scannedText, prices, issueInvoice, received, payTab)
      }
      // Enablement follows `quickBusy` on every recomposition, so repeated taps are blocked while
      // a save is in flight.
      Button(onClick = saveAction, modifier = Modifier.fillMaxWidth().padding(16.dp).heightIn(min = 56.dp), enabled = !state.quickBusy) {
        // The spinner replaces the label rather than sitting beside it, so the button keeps its
        // size during a save.
        if (state.quickBusy) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp) else Text("حفظ", fontWeight = FontWeight.Black)
      }
    }
  }
}

/**
 * Close glyph tinted with the theme's `onSurface` color. The Arabic content description is what
 * accessibility services announce for the header button.
 */
@Composable
private fun QuickFormCloseIcon() {
  Icon(
    imageVector = Icons.Outlined.Close,
    contentDescription = "إغلاق",
    tint = MaterialTheme.colorScheme.onSurface
  )
}

/*
 * Wraps reads and writes of Compose MutableState holders in private one-line functions, each
 * taking the holder as a parameter instead of capturing it. Text holders are only read here, while
 * the Boolean holders have matching read and write pairs. No function keeps state of its own:
 * every call goes straight to the holder passed in, so the caller decides which holder each one
 * touches and in what order.
 */
// Small helper functions that read and write Compose state values used by the quick form screen.

// ---- state ----
private fun readQuickText65(state: MutableState<String>): String {
    // Reading value during composition records this holder as a dependency of the current scope,
    // so a later write to it schedules that scope to recompose.
    return state.value
}


private fun readQuickText68(state: MutableState<String>): String {
    return state.value
}


/**
 * Returns the Boolean as stored, with no default applied, since a MutableState<Boolean> cannot
 * hold null.
 */
private fun readQuickFlag73(state: MutableState<Boolean>): Boolean {
    return state.value
}


/**
 * Readers that observed this holder in composition are invalidated by the write. For example,
 * passing true after a read of false makes readQuickFlag73 return true on its next call for the
 * same holder.
 */
private fun writeQuickFlag74(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}


/**
 * Returns whatever the most recent write stored, whichever write function made it, as long as both
 * are given the same holder.
 */
private fun readQuickFlag76(state: MutableState<Boolean>): Boolean {
    return state.value
}


private fun writeQuickFlag77(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}


/**
 * An empty string comes back as is, with no trimming or null handling, so callers see exactly what
 * was last stored.
 */
private fun readQuickText79(state: MutableState<String>): String {
    return state.value
}


private fun readQuickText82(state: MutableState<String>): String {
    return state.value
}


private fun readQuickText85(state: MutableState<String>): String {
    return state.value
}


private fun readQuickText88(state: MutableState<String>): String {
    return state.value
}


private fun readQuickText91(state: MutableState<String>): String {
    return state.value
}


private fun readQuickText94(state: MutableState<String>): String {
    return state.value
}


private fun readQuickText97(state: MutableState<String>): String {
    return state.value
}


private fun readQuickText100(state: MutableState<String>): String {
    return state.value
}


private fun readQuickText103(state: MutableState<String>): String {
    return state.value
}


private fun readQuickText106(state: MutableState<String>): String {
    return state.value
}


private fun readQuickText109(state: MutableState<String>): String {
    return state.value
}


private fun readQuickText112(state: MutableState<String>): String {
    return state.value
}


private fun readQuickText115(state: MutableState<String>): String {
    return state.value
}


private fun readQuickText118(state: MutableState<String>): String {
    return state.value
}


private fun readQuickText121(state: MutableState<String>): String {
    return state.value
}


private fun readQuickText124(state: MutableState<String>): String {
    return state.value
}


private fun readQuickText127(state: MutableState<String>): String {
    return state.value
}


private fun readQuickText130(state: MutableState<String>): String {
    return state.value
}


private fun readQuickText133(state: MutableState<String>): String {
    return state.value
}


private fun readQuickText136(state: MutableState<String>): String {
    return state.value
}


private fun readQuickText140(state: MutableState<String>): String {
    return state.value
}


/**
 * Returns the value at call time. A later write to the holder does not change a String already
 * returned.
 */
private fun readQuickText143(state: MutableState<String>): String {
    return state.value
}


private fun readQuickText146(state: MutableState<String>): String {
    return state.value
}


private fun readQuickText149(state: MutableState<String>): String {
    return state.value
}


private fun readQuickText152(state: MutableState<String>): String {
    return state.value
}


private fun readQuickText155(state: MutableState<String>): String {
    return state.value
}


private fun readQuickText158(state: MutableState<String>): String {
    return state.value
}


private fun readQuickText161(state: MutableState<String>): String {
    return state.value
}


private fun readQuickText164(state: MutableState<String>): String {
    return state.value
}


private fun readQuickText167(state: MutableState<String>): String {
    return state.value
}


private fun readQuickText170(state: MutableState<String>): String {
    return state.value
}


private fun readQuickText173(state: MutableState<String>): String {
    return state.value
}


private fun readQuickText176(state: MutableState<String>): String {
    return state.value
}


private fun readQuickText179(state: MutableState<String>): String {
    return state.value
}


private fun readQuickText182(state: MutableState<String>): String {
    return state.value
}


private fun readQuickText185(state: MutableState<String>): String {
    return state.value
}


private fun readQuickText188(state: MutableState<String>): String {
    return state.value
}


private fun readQuickText191(state: MutableState<String>): String {
    return state.value
}


private fun readQuickText194(state: MutableState<String>): String {
    return state.value
}


private fun readQuickText197(state: MutableState<String>): String {
    return state.value
}


private fun readQuickText200(state: MutableState<String>): String {
    return state.value
}


private fun readQuickText203(state: MutableState<String>): String {
    return state.value
}


private fun readQuickText206(state: MutableState<String>): String {
    return state.value
}


private fun readQuickText209(state: MutableState<String>): String {
    return state.value
}


private fun readQuickText212(state: MutableState<String>): String {
    return state.value
}


private fun readQuickText215(state: MutableState<String>): String {
    return state.value
}


private fun readQuickText218(state: MutableState<String>): String {
    return state.value
}


private fun readQuickText221(state: MutableState<String>): String {
    return state.value
}


private fun readQuickText224(state: MutableState<String>): String {
    return state.value
}


/**
 * Passing the same holder to any two text readers gives the same string, since none of them alters
 * or caches the value.
 */
private fun readQuickText227(state: MutableState<String>): String {
    return state.value
}

/*
 * Renders the list of pending items that still need completing, taken from the completion part of
 * a QuickData snapshot, under a title row with a close button. Each section is a SectionHeader
 * followed by one row composable per entry. The list is built in a fixed order, and each row
 * composable gets only the data it uses. The approval callback and the busy flag are passed down
 * to the rows that trigger approval requests; closing is reported through onClose.
 */
@Composable
private fun CompletionList(data: QuickData, busy: Boolean, onRequestApproval: (String, JSONObject, String) -> Unit, onClose: () -> Unit) {
  // When completion is null the composable emits nothing at all, not even the title row or its
  // close button.
  val completion = data.completion ?: return
  Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
    Row(
      Modifier.fillMaxWidth().padding(12.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.SpaceBetween,
    ) {
      Text("محتاج استكمال", fontSize = 19.sp, fontWeight = FontWeight.Black)
      // The close button calls onClose directly. It is given an explicit 48dp size so the icon
      // sits in a full-size touch target.
      IconButton(onClose, Modifier.size(48.dp)) { Icon(Icons.Default.Close, "إغلاق") }
    }
    HorizontalDivider()
    LazyColumn(
      Modifier.fillMaxSize().padding(horizontal = 16.dp),
      contentPadding = PaddingValues(vertical = 12.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      // The first four sections appear only when they have entries. An empty one leaves no header
      // behind, unlike the last four.
      if (completion.staleOrders.isNotEmpty()) {
        item { SectionHeader("أوامر عالقة", completion.staleOrders.size, Icons.Default.Schedule, complete = false) }
        // Rows are added by count and index with no keys, so Compose identifies each row by its
        // position in the list.
        items(completion.staleOrders.size) { index -> StaleOrderItem(completion.staleOrders[index]) }
      }
      if (completion.qcHoldOutputs.isNotEmpty()) {
        item { SectionHeader("انتظار فحص الجودة", completion.qcHoldOutputs.size, Icons.Default.Schedule, complete = false) }
        items(completion.qcHoldOutputs.size) { index -> HoldOutputItem(completion.qcHoldOutputs[index]) }
      }
      if (completion.unpaidTickets.isNotEmpty()) {
        item { SectionHeader("فواتير آجلة متأخرة", completion.unpaidTickets.size, Icons.Default.ReceiptLong, complete = false) }
        items(completion.unpaidTickets.size) { index -> UnpaidTicketItem(completion.unpaidTickets[index]) }
      }
      if (completion.myUnacknowledgedAlerts.isNotEmpty()) {
        item { SectionHeader("تنبيهات تحتاج إقرار", completion.myUnacknowledgedAlerts.size, Icons.Default.NotificationImportant, complete = false) }
        items(completion.myUnacknowledgedAlerts.size) { index -> AlertItem(completion.myUnacknowledgedAlerts[index]) }
      }
      // This section and the three below it always show their header. The complete flag is true
      // exactly when the list is empty. For example, an empty uninvoiced list gives a header with
      // count 0 and complete = true, and no rows after it.
      item { SectionHeader("مهمات فاتورة مؤجلة", completion.uninvoiced.size, Icons.Default.Event, complete = completion.uninvoiced.isEmpty()) }
      items(completion.uninvoiced.size) { index -> UninvoicedItem(completion.uninvoiced[index]) }
      item { SectionHeader("طلبات على الحساب", completion.onAccount.size, Icons.Default.Pause, complete = completion.onAccount.isEmpty()) }
      // Only these rows receive the whole QuickData plus the approval callback, so they can send a
      // request built from data outside their own entry.
      items(completion.onAccount.size) { index ->
        OnAccountItem(completion.onAccount[index], data, onRequestApproval)
      }
      item { SectionHeader("مسودات مستندات", completion.drafts.size, Icons.Default.Article, complete = completion.drafts.isEmpty()) }
      items(completion.drafts.size) { index -> DraftItem(completion.drafts[index]) }
      item { SectionHeader("موافقات النفس تحتاج مراجعة", completion.selfApprovals.size, Icons.Default.Security, complete = completion.selfApprovals.isEmpty()) }
      // The busy flag reaches only the self-approval rows. The other sections ignore it.
      items(completion.selfApprovals.size) { index ->
        SelfApprovalItem(completion.selfApprovals[index], busy, onRequestApproval)
      }
      // The footer is always the last list item, even when every section is empty, and it gets the
      // whole completion object.
      item { Footer(completion) }
    }
  }
}

/*
 * Thin forwarding functions for the quick screens. Composable wrappers call QuickHome,
 * PartyChooser, MethodPicker, QuickFormScreen, QuickScreen and CompletionList with their arguments
 * unchanged. One-line setters write a String into a MutableState they are given, and two
 * non-composable builders pass a long, fixed-order list of form states on to the item builders.
 * None of these functions keeps state of its own: every value lives in the MutableState and
 * SnapshotStateMap objects the caller creates and passes in. Writing through a setter changes
 * snapshot state, so composables that read that state are scheduled to recompose. Only rethrow
 * never returns normally.
 */
// State setters, recomposition restart wrappers and lambda bridges for the quick screens.

@Composable
private fun quickHomeRestart30(data: QuickData, onOpen: (String) -> Unit, onBack: () -> Unit): Unit {
    // Being @Composable, this can only run inside a composition; it hands all three arguments to
    // QuickHome in the same order and returns its Unit result.
    return QuickHome(data, onOpen, onBack)
}

/**
 * The setter does no trimming or checking, so an empty string is stored like any other value and
 * the caller decides what counts as no error.
 */
private fun setQuickScreenValue3(quickNoteError: MutableState<String>, value: String): Unit {
    quickNoteError.value = value
}

/**
 * This setter and the next three each write one party error state and touch nothing else, so
 * clearing the name error leaves the opening, type and note errors as they were.
 */
private fun setPartyValue33(partyNameError: MutableState<String>, value: String): Unit {
    partyNameError.value = value
}

private fun setPartyValue39(partyOpeningError: MutableState<String>, value: String): Unit {
    partyOpeningError.value = value
}

private fun setPartyValue42(partyTypeError: MutableState<String>, value: String): Unit {
    partyTypeError.value = value
}

private fun setPartyValue45(partyNoteError: MutableState<String>, value: String): Unit {
    partyNoteError.value = value
}

/**
 * PartyChooser gets two callbacks: onSelected takes a String and onPicked takes a QuickParty, so
 * only their types keep them from being swapped. hint and label are both String, so swapping them
 * would compile without error and must keep this order.
 */
@Composable
private fun partyChooserRestart57(parties: List<QuickParty>, selected: String, onSelected: (String) -> Unit, hint: String, label: String, onPicked: (QuickParty) -> Unit): Unit {
    return PartyChooser(parties, selected, onSelected, hint, label, onPicked)
}

/**
 * Passes the current selection and its String callback straight to MethodPicker; the wrapper adds
 * no logic.
 */
@Composable
private fun methodPickerRestart62(selected: String, onSelect: (String) -> Unit): Unit {
    return MethodPicker(selected, onSelect)
}

/**
 * The onSubmit shape (String, JSONObject) is the same one the QuickScreen wrappers and both
 * builders use, so one handler can serve all of them.
 */
@Composable
private fun quickFormScreenRestart261(text: String, data: QuickData, appState: AppUiState, onSubmit: (String, JSONObject) -> Unit, onBack: () -> Unit): Unit {
    return QuickFormScreen(text, data, appState, onSubmit, onBack)
}

/**
 * Each setQuickFormValue setter writes one form field's state and returns Unit. Wrapped as {
 * setQuickFormValue66(day, it) }, it fits a (String) -> Unit value-change slot.
 */
private fun setQuickFormValue66(quickFormDay: MutableState<String>, value: String): Unit {
    quickFormDay.value = value
}

private fun setQuickFormValue69(quickFormTab: MutableState<String>, value: String): Unit {
    quickFormTab.value = value
}

/**
 * The method, its open flag and its error are three separate states, and each setter writes only
 * its own. Choosing a method therefore does not clear quickFormMethodError; the caller must call
 * that setter too.
 */
private fun setQuickFormValue80(quickFormMethod: MutableState<String>, value: String): Unit {
    quickFormMethod.value = value
}

private fun setQuickFormValue83(quickFormMethodOpen: MutableState<String>, value: String): Unit {
    quickFormMethodOpen.value = value
}

private fun setQuickFormValue86(quickFormMethodError: MutableState<String>, value: String): Unit {
    quickFormMethodError.value = value
}

/**
 * Each value and its hint are separate states from here to the supplier hint. Setting the source
 * leaves the source hint as it was, so callers that want both in step must call both setters.
 */
private fun setQuickFormValue89(quickFormSource: MutableState<String>, value: String): Unit {
    quickFormSource.value = value
}

private fun setQuickFormValue92(quickFormSourceHint: MutableState<String>, value: String): Unit {
    quickFormSourceHint.value = value
}

private fun setQuickFormValue95(quickFormDestination: MutableState<String>, value: String): Unit {
    quickFormDestination.value = value
}

private fun setQuickFormValue98(quickFormDestinationHint: MutableState<String>, value: String): Unit {
    quickFormDestinationHint.value = value
}

private fun setQuickFormValue101(quickFormAccount: MutableState<String>, value: String): Unit {
    quickFormAccount.value = value
}

private fun setQuickFormValue104(quickFormAccountHint: MutableState<String>, value: String): Unit {
    quickFormAccountHint.value = value
}

private fun setQuickFormValue107(quickFormCash: MutableState<String>, value: String): Unit {
    quickFormCash.value = value
}

private fun setQuickFormValue110(quickFormCashHint: MutableState<String>, value: String): Unit {
    quickFormCashHint.value = value
}

private fun setQuickFormValue113(quickFormBank: MutableState<String>, value: String): Unit {
    quickFormBank.value = value
}

private fun setQuickFormValue116(quickFormBankHint: MutableState<String>, value: String): Unit {
    quickFormBankHint.value = value
}

private fun setQuickFormValue119(quickFormCustomer: MutableState<String>, value: String): Unit {
    quickFormCustomer.value = value
}

private fun setQuickFormValue122(quickFormCustomerHint: MutableState<String>, value: String): Unit {
    quickFormCustomerHint.value = value
}

private fun setQuickFormValue125(quickFormSupplier: MutableState<String>, value: String): Unit {
    quickFormSupplier.value = value
}

private fun setQuickFormValue128(quickFormSupplierHint: MutableState<String>, value: String): Unit {
    quickFormSupplierHint.value = value
}

/**
 * The amount is kept as text: "12.50", "" and "abc" are all stored as given, because this setter
 * neither parses nor checks it.
 */
private fun setQuickFormValue131(quickFormAmount: MutableState<String>, value: String): Unit {
    quickFormAmount.value = value
}

private fun setQuickFormValue134(quickFormNote: MutableState<String>, value: String): Unit {
    quickFormNote.value = value
}

private fun setQuickFormValue137(quickFormExpenseType: MutableState<String>, value: String): Unit {
    quickFormExpenseType.value = value
}

/**
 * The expense category and the submitted expense category are distinct states. Writing the current
 * category does not change the submitted one, and the reverse is also true.
 */
private fun setQuickFormValue141(quickFormExpenseCategory: MutableState<String>, value: String): Unit {
    quickFormExpenseCategory.value = value
}

private fun setQuickFormValue144(quickFormSubmittedExpenseCategory: MutableState<String>, value: String): Unit {
    quickFormSubmittedExpenseCategory.value = value
}

private fun setQuickFormValue147(quickFormBankName: MutableState<String>, value: String): Unit {
    quickFormBankName.value = value
}

private fun setQuickFormValue150(quickFormBankBranch: MutableState<String>, value: String): Unit {
    quickFormBankBranch.value = value
}

/**
 * The bank name, branch and holder setters each write a single field, so a partly filled bank
 * entry is a valid state for these setters.
 */
private fun setQuickFormValue153(quickFormBankHolder: MutableState<String>, value: String): Unit {
    quickFormBankHolder.value = value
}

private fun setQuickFormValue156(quickFormSenderAccount: MutableState<String>, value: String): Unit {
    quickFormSenderAccount.value = value
}

private fun setQuickFormValue159(quickFormWallet: MutableState<String>, value: String): Unit {
    quickFormWallet.value = value
}

private fun setQuickFormValue162(quickFormWalletHolder: MutableState<String>, value: String): Unit {
    quickFormWalletHolder.value = value
}

/**
 * The expense method and its error follow the same rule as the form method: changing the method
 * leaves its error text in place until the error setter runs.
 */
private fun setQuickFormValue165(quickFormExpenseMethod: MutableState<String>, value: String): Unit {
    quickFormExpenseMethod.value = value
}

private fun setQuickFormValue168(quickFormExpenseMethodError: MutableState<String>, value: String): Unit {
    quickFormExpenseMethodError.value = value
}

private fun setQuickFormValue171(quickFormPayMethod: MutableState<String>, value: String): Unit {
    quickFormPayMethod.value = value
}

private fun setQuickFormValue174(quickFormPayMethodError: MutableState<String>, value: String): Unit {
    quickFormPayMethodError.value = value
}

/**
 * The customer and supplier amounts are held apart from the general amount, so typing into one of
 * them does not change quickFormAmount.
 */
private fun setQuickFormValue177(quickFormCustomerAmount: MutableState<String>, value: String): Unit {
    quickFormCustomerAmount.value = value
}

private fun setQuickFormValue180(quickFormSupplierAmount: MutableState<String>, value: String): Unit {
    quickFormSupplierAmount.value = value
}

/**
 * The customer money box, expected remaining, bank, sender and recipient setters each write their
 * own state. The supplier setters that follow mirror them one for one.
 */
private fun setQuickFormValue183(quickFormCustomerMoneyBox: MutableState<String>, value: String): Unit {
    quickFormCustomerMoneyBox.value = value
}

private fun setQuickFormValue186(quickFormCustomerExpectedRemaining: MutableState<String>, value: String): Unit {
    quickFormCustomerExpectedRemaining.value = value
}

private fun setQuickFormValue189(quickFormCustomerBankAccount: MutableState<String>, value: String): Unit {
    quickFormCustomerBankAccount.value = value
}

private fun setQuickFormValue192(quickFormCustomerSenderAccount: MutableState<String>, value: String): Unit {
    quickFormCustomerSenderAccount.value = value
}

private fun setQuickFormValue195(quickFormCustomerSenderHolder: MutableState<String>, value: String): Unit {
    quickFormCustomerSenderHolder.value = value
}

private fun setQuickFormValue198(quickFormCustomerRecipientAccount: MutableState<String>, value: String): Unit {
    quickFormCustomerRecipientAccount.value = value
}

private fun setQuickFormValue201(quickFormCustomerRecipientHolder: MutableState<String>, value: String): Unit {
    quickFormCustomerRecipientHolder.value = value
}

/**
 * The supplier side uses states distinct from the customer side, so a supplier value written here
 * never shows up in a customer field.
 */
private fun setQuickFormValue204(quickFormSupplierMoneyBox: MutableState<String>, value: String): Unit {
    quickFormSupplierMoneyBox.value = value
}

private fun setQuickFormValue207(quickFormSupplierExpectedRemaining: MutableState<String>, value: String): Unit {
    quickFormSupplierExpectedRemaining.value = value
}

private fun setQuickFormValue210(quickFormSupplierBankAccount: MutableState<String>, value: String): Unit {
    quickFormSupplierBankAccount.value = value
}

private fun setQuickFormValue213(quickFormSupplierSenderAccount: MutableState<String>, value: String): Unit {
    quickFormSupplierSenderAccount.value = value
}

private fun setQuickFormValue216(quickFormSupplierSenderHolder: MutableState<String>, value: String): Unit {
    quickFormSupplierSenderHolder.value = value
}

private fun setQuickFormValue219(quickFormSupplierRecipientAccount: MutableState<String>, value: String): Unit {
    quickFormSupplierRecipientAccount.value = value
}

private fun setQuickFormValue222(quickFormSupplierRecipientHolder: MutableState<String>, value: String): Unit {
    quickFormSupplierRecipientHolder.value = value
}

/**
 * The due date is stored as a raw string with no date parsing, so any text, including an empty
 * one, is accepted.
 */
private fun setQuickFormValue225(quickFormScheduleCustomer: MutableState<String>, value: String): Unit {
    quickFormScheduleCustomer.value = value
}

private fun setQuickFormValue228(quickFormCustomerDueDate: MutableState<String>, value: String): Unit {
    quickFormCustomerDueDate.value = value
}

/**
 * This and the next two wrappers have identical bodies, each passing seven arguments to
 * QuickScreen. onSubmit takes two values, onComplete takes three (String, JSONObject, String), and
 * the three add callbacks take none.
 */
@Composable
private fun quickScreenRestart7(appState: AppUiState, enabled: Boolean, onSubmit: (String, JSONObject) -> Unit, onComplete: (String, JSONObject, String) -> Unit, onAddCustomer: () -> Unit, onAddSupplier: () -> Unit, onAddTreasury: () -> Unit): Unit {
    return QuickScreen(appState, enabled, onSubmit, onComplete, onAddCustomer, onAddSupplier, onAddTreasury)
}

@Composable
private fun quickScreenRestart5(appState: AppUiState, enabled: Boolean, onSubmit: (String, JSONObject) -> Unit, onComplete: (String, JSONObject, String) -> Unit, onAddCustomer: () -> Unit, onAddSupplier: () -> Unit, onAddTreasury: () -> Unit): Unit {
    return QuickScreen(appState, enabled, onSubmit, onComplete, onAddCustomer, onAddSupplier, onAddTreasury)
}

@Composable
private fun quickScreenRestart12(appState: AppUiState, enabled: Boolean, onSubmit: (String, JSONObject) -> Unit, onComplete: (String, JSONObject, String) -> Unit, onAddCustomer: () -> Unit, onAddSupplier: () -> Unit, onAddTreasury: () -> Unit): Unit {
    return QuickScreen(appState, enabled, onSubmit, onComplete, onAddCustomer, onAddSupplier, onAddTreasury)
}

/**
 * Passes enabled through as given, so whether CompletionList accepts input depends only on the
 * caller's flag. onDone is a callback with no arguments.
 */
@Composable
private fun completionListRestart262(data: QuickData, enabled: Boolean, onComplete: (String, JSONObject, String) -> Unit, onDone: () -> Unit): Unit {
    return CompletionList(data, enabled, onComplete, onDone)
}

/**
 * Same forwarding as the wrapper above: data, enabled, onComplete and onDone reach CompletionList
 * in this order.
 */
@Composable
private fun completionListRestart282(data: QuickData, enabled: Boolean, onComplete: (String, JSONObject, String) -> Unit, onDone: () -> Unit): Unit {
    return CompletionList(data, enabled, onComplete, onDone)
}

/**
 * T is erased, so the cast to T is unchecked and compiles to a cast to its bound, Throwable. It
 * cannot fail, and the original throwable is thrown unchanged whether it is checked or unchecked.
 * The declared RuntimeException result is never produced; it only lets a call appear as the
 * operand of throw.
 */
private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
    // Kotlin has no checked exceptions, so this throw compiles for any Throwable. The stack trace
    // stays the one recorded when thrown was created, not this line.
    throw thrown as T
}

/*
 * Builds the rows of a lazy list for a quick-entry form, choosing which rows appear from an
 * action-type string and a few context objects. Each row composable receives the MutableState or
 * SnapshotStateMap it reads and writes, so the caller owns every field value and this function
 * decides only which rows exist and in what order. Some branches read state values while the list
 * is built, such as mode, alert action, correction type, payment kind and the second sale field.
 * Changing one of those values therefore recomposes the list and adds or drops rows. An error
 * banner from the app state is appended after whatever rows were chosen.
 */
// Adds the lazy-list rows of the quick form for the selected action type.
private fun LazyListScope.quickFormItems(
    result: QuickResult?,
    actionType: String?,
    plantContext: QuickPlantContext?,
    dailyContext: QuickDailyContext,
    showStockSection: Boolean,
    quickData: QuickData,
    appState: AppUiState,
    onConfirmResult: () -> Unit,
    partyIdState: MutableState<String>,
    scrapItemState: MutableState<String>,
    truckPlateState: MutableState<String>,
    grossKgState: MutableState<String>,
    tareKgState: MutableState<String>,
    impurityState: MutableState<String>,
    scrapUnitState: MutableState<String>,
    paymentState: MutableState<String>,
    standardIdState: MutableState<String>,
    modeState: MutableState<String>,
    reactorIdState: MutableState<String>,
    inputKgState: MutableState<String>,
    runHoursState: MutableState<String>,
    closeOrderIdState: MutableState<String>,
    outputQuantities: SnapshotStateMap<String, String>,
    actualRunHoursState: MutableState<String>,
    qualityOrderIdState: MutableState<String>,
    qualityDetailsState: MutableState<String>,
    qualityDecisionState: MutableState<String>,
    qualityNotesState: MutableState<String>,
    standardState: MutableState<String>,
    alertsState: MutableState<String>,
    alertActionState: MutableState<String>,
    alertNoteState: MutableState<String>,
    alertActionTakenState: MutableState<String>,
    runHoursResultState: MutableState<String>,
    stopState: MutableState<String>,
    stopReasonState: MutableState<String>,
    stopDescriptionState: MutableState<String>,
    meterState: MutableState<String>,
    meterInputState: MutableState<String>,
    maintState: MutableState<String>,
    maintNoteState: MutableState<String>,
    maintDowntimeState: MutableState<String>,
    correctionTypeState: MutableState<String>,
    docIdState: MutableState<String>,
    docState: MutableState<String>,
    correctionQtyState: MutableState<String>,
    reasonCodeState: MutableState<String>,
    reasonState: MutableState<String>,
    returnConditionState: MutableState<String>,
    walletDetailsState: MutableState<String>,
    amountState: MutableState<String>,
    referenceState: MutableState<String>,
    chequeIdState: MutableState<String>,
    bankNameState: MutableState<String>,
    bankAccountIdState: MutableState<String>,
    scannedTextState: MutableState<String>,
    onApprovalAction: (String, JSONObject) -> Unit,
    customerParty: Boolean,
    siteIdState: MutableState<String>,
    siteQuantities: SnapshotStateMap<String, String>,
    searchState: MutableState<String>,
    itemPrices: SnapshotStateMap<String, String>,
    issueInvoiceState: MutableState<Boolean>,
    receivedState: MutableState<Boolean>,
    kindState: MutableState<String>
) {
    // A shown result replaces the whole form, error row included.
    if (result != null) {
        item { QuickResultCard(result = result, onConfirm = onConfirmResult) }
        return
    }
    // Branches are tested in order and the first match wins. Types that need plant data also
    // require a non-null plantContext. Without it, or for an unknown actionType, no form rows are
    // added and only the error banner can appear.
    if (actionType == "scrap_purchase") {
        item { ScrapSupplierField(quickData, partyIdState) }
        item { ScrapMaterialField(quickData, scrapItemState) }
        item { ScrapPlateField(truckPlateState) }
        item { ScrapWeightFields(grossKgState, tareKgState) }
        item { ScrapPriceFields(impurityState, scrapUnitState) }
        item { ScrapPaymentField(paymentState) }
    } else if (actionType == "start_order" && plantContext != null) {
        item { StartOrderStandardPicker(plantContext, standardIdState) }
        item { StartOrderModeField(modeState) }
        item { StartOrderReactorPicker(plantContext, reactorIdState) }
        item { StartOrderInputKgField(inputKgState) }
        // The run-hours field depends on the current mode value, so switching the mode to or from
        // "run_hours" inserts or removes this row on the next recomposition.
        if (modeState.value == "run_hours") {
            item { StartOrderRunHoursField(runHoursState) }
        }
    } else if (actionType == "close_order" && plantContext != null) {
        item { CloseOrderPicker(plantContext, closeOrderIdState) }
        // The picked order id selects an order detail, and that detail's standardId selects the
        // standard. When no detail matches, the standard lookup compares against a null id.
        val detail = plantContext.orderDetails.firstOrNull { it.id == closeOrderIdState.value }
        val standard = plantContext.standardDetails.firstOrNull { it.id == detail?.standardId }
        // The header and output rows appear only for a matched standard that has outputs. The
        // actual-hours field below is added in every case.
        if (standard != null && standard.outputs.isNotEmpty()) {
            item { CloseOrderOutputsHeader() }
            // Every output row writes into the same outputQuantities map and also receives the
            // matched detail, which may be null.
            items(standard.outputs) { output ->
                CloseOrderOutputRow(output, detail, outputQuantities)
            }
        }
        item { CloseOrderActualHoursField(actualRunHoursState) }
    } else if (actionType == "quality_result" && plantContext != null) {
        item { QualityOrderPicker(plantContext, qualityOrderIdState) }
        item { QualityDetailsField(quickData, qualityDetailsState) }
        item { QualityDecisionField(qualityDecisionState) }
        item { QualityNotesField(qualityNotesState) }
    } else if (actionType == "approve_standard" && plantContext != null) {
        item { StandardPicker(plantContext, standardState) }
        item { StandardApprovalHint() }
    } else if (actionType == "review_alerts" && plantContext != null) {
        item { AlertPicker(plantContext, alertsState) }
        item { AlertActionField(alertActionState) }
        // The note and resolution rows exist only while the chosen alert action is "close". Any
        // other action shows just the picker and the action field.
        if (alertActionState.value == "close") {
            item { AlertNoteField(alertNoteState) }
            item { AlertActionTakenField(alertActionTakenState) }
        }
    } else if (actionType == "waste_today") {
        item { WasteTodayHint() }
    } else if (actionType == "run_hours_calculator" && plantContext != null) {
        item { RunHoursStandardPicker(plantContext, standardIdState) }
        item { RunHoursResultField(runHoursResultState) }
    } else if (actionType == "report_stop" && plantContext != null) {
        item { StopOrderPicker(plantContext, stopState) }
        item { StopReasonField(stopReasonState) }
        item { StopDescriptionField(stopDescriptionState) }
    } else if (actionType == "meter_reading" && plantContext != null) {
        item { MeterAssetPicker(plantContext, meterState) }
        item { MeterReadingField(meterInputState) }
    } else if (actionType == "maintenance_wo" && plantContext != null) {
        item { MaintenanceAssetPicker(plantContext, maintState) }
        item { MaintenanceNoteField(maintNoteState) }
        item { MaintenanceDowntimeField(maintDowntimeState) }
    } else if (actionType == "stock_correction") {
        item { CorrectionTypeField(correctionTypeState) }
        // Only "goods_receipt" selects receipts. Any other value, an empty one included, selects
        // delivery notes. The document lookup below uses the same test, so the picker list and the
        // resolved doc always come from the same kind.
        val recentDocs = if (correctionTypeState.value == "goods_receipt") dailyContext.recentReceipts else dailyContext.recentDeliveryNotes
        item { CorrectionDocPicker(recentDocs, docIdState) }
        val doc = (if (correctionTypeState.value == "goods_receipt") dailyContext.receiptDocs else dailyContext.deliveryDocs)
            .firstOrNull { it.id == docIdState.value }
        // The line picker is shown only when the picked id matches a loaded document that has at
        // least one line. A missing or empty document skips straight to the quantity field.
        if (doc != null && doc.lines.isNotEmpty()) {
            item { DocLinePicker(doc, docState) }
        }
        item { CorrectionQtyField(correctionQtyState) }
        item { CorrectionReasonCodePicker(dailyContext, reasonCodeState) }
        item { CorrectionReasonField(reasonState) }
    } else if (actionType == "customer_return" || actionType == "supplier_return") {
        // A customer return draws on delivery notes and a supplier return draws on receipts. Only
        // customer returns add the condition row.
        val customerReturn = actionType == "customer_return"
        val recentDocs = if (customerReturn) dailyContext.recentDeliveryNotes else dailyContext.recentReceipts
        item { ReturnDocPicker(recentDocs, customerReturn, docIdState) }
        val doc = (if (customerReturn) dailyContext.deliveryDocs else dailyContext.receiptDocs)
            .firstOrNull { it.id == docIdState.value }
        if (doc != null && doc.lines.isNotEmpty()) {
            item { DocLinePicker(doc, docState) }
        }
        item { ReturnQtyField(correctionQtyState) }
        if (customerReturn) {
            item { ReturnConditionField(returnConditionState) }
        }
        item { ReturnReasonField(reasonState) }
    } else if (actionType == "wallet_collect" || actionType == "wallet_pay") {
        val customerWallet = actionType == "wallet_collect"
        // wallet_collect sets customerWallet to true and wallet_pay sets it to false. amountState
        // and referenceState also back fields in the movement branch, so a value typed here is what
        // those fields show if the action type changes while the same states are kept.
        item { WalletPartyPicker(customerWallet, quickData, partyIdState) }
        item { WalletAccountField(quickData, walletDetailsState) }
        item { WalletAmountField(amountState) }
        item { WalletReferenceField(referenceState) }
    } else if (actionType == "cheque_deposit" || actionType == "cheque_collect" || actionType == "cheque_bounce") {
        // All three cheque actions share the picker. cheque_deposit adds a deposit field,
        // cheque_bounce adds a reason field, and cheque_collect adds nothing more.
        item { ChequePicker(dailyContext, chequeIdState) }
        if (actionType == "cheque_deposit") {
            item { ChequeDepositBankField(bankNameState) }
        } else if (actionType == "cheque_bounce") {
            item { ChequeBounceReasonField(reasonState) }
        }
    } else if (actionType == "bank_statement_photo") {
        item { BankAccountPicker(dailyContext, bankAccountIdState) }
        item { BankStatementTextField(scannedTextState) }
    } else if (actionType == "pending_approvals") {
        // An empty approval list shows a single placeholder row instead of cards. Each card
        // reports its decision back through onApprovalAction.
        if (dailyContext.pendingApprovals.isEmpty()) {
            item { NoPendingApprovals() }
        } else {
            items(dailyContext.pendingApprovals) { approval ->
                PendingApprovalCard(approval, onApprovalAction)
            }
        }
    } else if (actionType == "sale" || actionType == "purchase" || actionType == "in" || actionType == "out") {
        item { MovementPartyPicker(customerParty, quickData, partyIdState) }
        if (showStockSection) {
            // The site picker appears only when there are two or more sites. With a single site,
            // siteIdState keeps whatever value the caller gave it.
            if (quickData.sites.size > 1) {
                item { MovementSitePicker(quickData, siteIdState, siteQuantities) }
            }
            item { MovementSearchField(searchState) }
            // Sales list the stock held at the picked site; the other types list every item with its stock there.
            val rows = if (actionType == "sale") {
                quickData.stock
                    .filter { it.siteId == siteIdState.value }
                    .map { Triple(it.itemId, it.itemName, it.qty) }
            } else {
                // For non-sale types every item is listed. Its quantity is null when no stock
                // entry exists for that item at the picked site, so an item never stocked there
                // shows null rather than 0.
                quickData.items.map { item ->
                    val stock = quickData.stock.firstOrNull { it.siteId == siteIdState.value && it.itemId == item.itemId }
                    Triple(item.itemId, item.itemName, stock?.qty)
                }
            }
            // A blank search shows all rows. Otherwise the trimmed query must appear in the item
            // name as a case-sensitive substring. The cap applies after filtering, so 45 matches
            // show only the first 30 in list order.
            val visibleRows = rows
                .filter { searchState.value.isBlank() || it.second.contains(searchState.value.trim()) }
                .take(30)
            // Each row receives the quantity and price maps plus the action type, and the values it
            // edits live in the caller's maps.
            items(visibleRows) { row ->
                MovementItemRow(row, siteQuantities, itemPrices, actionType)
            }
        }
        // The two sale-only fields are added after the item list. The second field is a Boolean
        // that controls the payment rows below.
        if (actionType == "sale") {
            item { IssueInvoiceSwitch(issueInvoiceState) }
            item { ReceivedNowSwitch(receivedState) }
        }
        // in and out always show the amount and payment-kind rows. Other movement types show them
        // only while receivedState is true.
        if (actionType == "in" || actionType == "out" || receivedState.value) {
            item { MovementAmountField(amountState) }
            item { MovementPaymentKindField(kindState) }
            // The extra cheque fields depend on the payment kind being exactly "cheque". Choosing
            // another kind removes them on recomposition.
            if (kindState.value == "cheque") {
                item { MovementChequeFields(referenceState, bankNameState) }
            }
        }
    }

    // The error banner comes after the form rows of whichever branch ran. It is also shown when no
    // branch matched.
    appState.quickError?.let {
        item {
            ErrorBanner(message = it)
        }
    }
}

/*
 * Assembles the request body for each quick-form action from the screen's Compose state holders
 * and passes it, with an action key, to the caller's submit callback. The function only reads the
 * `.value` of each state and the contents of each map; it never writes them back. Text input is
 * parsed leniently: numbers that fail to parse become 0 or 0.0, and a blank item id falls back to
 * the first entry of `data.items`, or an empty string if there is none. Site ids come from
 * `QuickPlantContext` when it is non-null. Values are read once per call, so callers must invoke
 * it after input is final.
 */
// Builds the JSON payload for a submitted quick form, choosing the fields by action name,
// and passes it to the submit callback. Unknown actions fall through to the party/lines
// payload; "in" and "out" are submitted as "money".
private fun submitQuickForm(
    action: String,
    context: QuickPlantContext?,
    onSubmit: (String, JSONObject) -> Unit,
    outputsState: SnapshotStateMap<String, String>,
    qtys: SnapshotStateMap<String, String>,
    withLines: Boolean,
    siteIdState: MutableState<String>,
    partyIdState: MutableState<String>,
    scrapItemState: MutableState<String>,
    data: QuickData,
    truckPlateState: MutableState<String>,
    grossKgState: MutableState<String>,
    tareKgState: MutableState<String>,
    impurityState: MutableState<String>,
    pricePerTonMinorState: MutableState<String>,
    paymentState: MutableState<String>,
    startStandardIdState: MutableState<String>,
    assetIdState: MutableState<String>,
    shiftCodeState: MutableState<String>,
    startInputKgState: MutableState<String>,
    basisState: MutableState<String>,
    plannedRunHoursState: MutableState<String>,
    closeOrderIdState: MutableState<String>,
    actualRunHoursState: MutableState<String>,
    runHoursReasonState: MutableState<String>,
    qualityOrderIdState: MutableState<String>,
    qualityOutputIdState: MutableState<String>,
    qualityDecisionState: MutableState<String>,
    qualityNotesState: MutableState<String>,
    approveStandardIdState: MutableState<String>,
    alertIdState: MutableState<String>,
    alertActionState: MutableState<String>,
    alertRootCauseState: MutableState<String>,
    alertActionTakenState: MutableState<String>,
    runHoursState: MutableState<String>,
    stopOrderIdState: MutableState<String>,
    stopReasonState: MutableState<String>,
    stopDescriptionState: MutableState<String>,
    meterAssetIdState: MutableState<String>,
    meterKwhState: MutableState<String>,
    maintenanceAssetIdState: MutableState<String>,
    maintenanceTitleState: MutableState<String>,
    maintenanceDowntimeState: MutableState<String>,
    sourceTypeState: MutableState<String>,
    returnSourceIdState: MutableState<String>,
    returnItemState: MutableState<String>,
    returnQtyState: MutableState<String>,
    reasonCodeState: MutableState<String>,
    reasonState: MutableState<String>,
    returnConditionState: MutableState<String>,
    walletIdState: MutableState<String>,
    amountMinorState: MutableState<String>,
    referenceState: MutableState<String>,
    chequeIdState: MutableState<String>,
    bankNameState: MutableState<String>,
    bankAccountIdState: MutableState<String>,
    bankStatementPhotoState: MutableState<String>,
    prices: SnapshotStateMap<String, String>,
    issueInvoiceState: MutableState<Boolean>,
    receivedState: MutableState<Boolean>,
    methodState: MutableState<String>,
) {
    // Every branch yields one `JSONObject` built by chaining `put`, which returns the same object,
    // and `apply` blocks add conditional keys to that object. Field parsing is per branch: in
    // scrap_purchase, an impurity of "2.5" becomes 2.5 × 100 = 250 bps, "1.234" truncates to 123,
    // and unparsable text gives 0. The `start_order` branch adds `plannedRunHours` only when
    // `basis` is "run_hours".
    val json = when (action) {
        "wallet_pay", "wallet_collect" -> JSONObject()
            .put("partyId", partyIdState.value)
            .put("walletId", walletIdState.value)
            .put("amountMinor", toMinor(amountMinorState.value))
            .put("referenceNumber", referenceState.value)
        "scrap_purchase" -> JSONObject()
            .put("warehouseSiteId", context?.warehouseSiteId ?: siteIdState.value)
            .put("supplierId", partyIdState.value)
            .put("itemId", scrapItemState.value.ifBlank { data.items.firstOrNull()?.itemId ?: "" })
            .put("truckPlate", truckPlateState.value)
            .put("grossKg", grossKgState.value.toIntOrNull() ?: 0)
            .put("tareKg", tareKgState.value.toIntOrNull() ?: 0)
            .put("impurityBps", ((impurityState.value.toDoubleOrNull() ?: 0.0) * 100).toInt())
            .put("pricePerTonMinor", toMinor(pricePerTonMinorState.value))
            .put("payment", paymentState.value)
        "start_order" -> JSONObject()
            .put("standardId", startStandardIdState.value)
            .put("plantSiteId", context?.plantSiteId ?: "")
            .put("warehouseSiteId", context?.warehouseSiteId ?: siteIdState.value)
            .put("reactorAssetId", assetIdState.value)
            .put("shiftCode", shiftCodeState.value)
            .put("inputKg", startInputKgState.value.toIntOrNull() ?: 0)
            .put("basis", basisState.value)
            .apply { if (basisState.value == "run_hours") put("plannedRunHours", plannedRunHoursState.value.toDoubleOrNull() ?: 0.0) }
        "close_order" -> JSONObject()
            .put("orderId", closeOrderIdState.value)
            .put("outputs", JSONArray(outputsState.mapNotNull { (itemId, qty) ->
                val n = qty.toIntOrNull() ?: 0
                // Output rows are dropped unless the parsed quantity is positive. For example,
                // {"A":"120","B":"0","C":"x"} yields only {"itemId":"A","qtyKg":120}. An empty or
                // all-zero map still sends an empty `outputs` array.
                if (n > 0) JSONObject().put("itemId", itemId).put("qtyKg", n) else null
            }))
            .apply {
                // A non-blank value that fails to parse is still sent, as 0.0; only a blank field
                // omits the key.
                if (actualRunHoursState.value.isNotBlank()) put("actualRunHours", actualRunHoursState.value.toDoubleOrNull() ?: 0.0)
                // The reason is independent of the hours field, so either key can appear without
                // the other.
                if (runHoursReasonState.value.isNotBlank()) put("runHoursReason", runHoursReasonState.value)
            }
        "run_hours_calculator" -> JSONObject()
            .put("standardId", startStandardIdState.value)
            .put("runHours", runHoursState.value.toDoubleOrNull() ?: 0.0)
        "quality_result" -> JSONObject()
            .put("orderId", qualityOrderIdState.value)
            .put("itemId", qualityOutputIdState.value)
            .put("decision", qualityDecisionState.value)
            .apply { if (qualityNotesState.value.isNotBlank()) put("notes", qualityNotesState.value) }
        "report_stop" -> JSONObject()
            .put("orderId", stopOrderIdState.value)
            .put("stopReason", stopReasonState.value)
            .put("description", stopDescriptionState.value)
        "meter_reading" -> JSONObject()
            .put("assetId", meterAssetIdState.value)
            .put("energyKwh", meterKwhState.value.toIntOrNull() ?: 0)
        "maintenance_wo" -> JSONObject()
            .put("mode", "open")
            .put("assetId", maintenanceAssetIdState.value)
            .put("title", maintenanceTitleState.value)
            .put("downtimeMinutes", maintenanceDowntimeState.value.toIntOrNull() ?: 0)
        "customer_return" -> JSONObject()
            .put("sourceType", "delivery_note")
            .put("sourceId", returnSourceIdState.value)
            .put("itemId", returnItemState.value.ifBlank { data.items.firstOrNull()?.itemId ?: "" })
            .put("qty", returnQtyState.value.toIntOrNull() ?: 0)
            .put("condition", returnConditionState.value)
            .put("reason", reasonState.value)
        "supplier_return" -> JSONObject()
            .put("sourceType", "goods_receipt")
            .put("sourceId", returnSourceIdState.value)
            .put("itemId", returnItemState.value.ifBlank { data.items.firstOrNull()?.itemId ?: "" })
            .put("qty", returnQtyState.value.toIntOrNull() ?: 0)
            .put("reason", reasonState.value)
        "cheque_collect" -> JSONObject()
            .put("chequeId", chequeIdState.value)
        "cheque_deposit" -> JSONObject()
            .put("chequeIds", JSONArray(listOf(chequeIdState.value)))
            .put("depositBankName", bankNameState.value.ifBlank { "البنك الأهلي المصري" })
        "cheque_bounce" -> JSONObject()
            .put("chequeId", chequeIdState.value)
            .put("reason", reasonState.value.ifBlank { "عدم كفاية الرصيد" })
        "stock_correction" -> JSONObject()
            .put("sourceType", sourceTypeState.value)
            .put("sourceId", returnSourceIdState.value)
            .put("itemId", returnItemState.value.ifBlank { data.items.firstOrNull()?.itemId ?: "" })
            .put("correctedQty", returnQtyState.value.toIntOrNull() ?: 0)
            .put("reasonCode", reasonCodeState.value)
            .put("reason", reasonState.value)
        "approve_standard" -> JSONObject()
            .put("standardId", approveStandardIdState.value)
        "review_alerts" -> JSONObject()
            .put("alertId", alertIdState.value)
            .put("action", alertActionState.value)
            .apply {
                // The root cause and action taken are attached only for the "close" action. Any
                // other action sends just `alertId` and `action`, and the two fields are sent even
                // when blank.
                if (alertActionState.value == "close") {
                    put("rootCause", alertRootCauseState.value)
                    put("actionTaken", alertActionTakenState.value)
                }
            }
        "waste_today" -> JSONObject()
            .put("groupBy", "shift")
        "bank_statement_photo" -> JSONObject()
            .put("bankAccountId", bankAccountIdState.value)
            .put("scannedText", bankStatementPhotoState.value)
        else -> {
            // Only items with a positive quantity become lines
            val lines = qtys.mapValues { it.value.toIntOrNull() ?: 0 }.filterValues { it > 0 }
            // This is the fallback payload, used for "sale", "in", "out" and any unlisted action.
            // `partyId` is always present, and the other keys depend on `withLines` and the action
            // name.
            JSONObject()
                .put("partyId", partyIdState.value)
                .apply {
                    // When `withLines` is false, neither `siteId` nor `lines` is sent, even if
                    // quantities were entered.
                    if (withLines) {
                        put("siteId", siteIdState.value)
                        // Line order follows the map's iteration order after filtering. With qtys
                        // {"a":3,"b":0}, only item "a" appears, with qty 3.
                        put("lines", JSONArray(lines.map { (itemId, qty) ->
                            JSONObject()
                                .put("itemId", itemId)
                                .put("qty", qty)
                                .apply {
                                    // An item with no price entry becomes an empty string before
                                    // reaching `toMinor`.
                                    val price = prices[itemId].orEmpty()
                                    val priceMinor = toMinor(price)
                                    // `unitPriceMinor` is omitted unless `toMinor` returns a
                                    // positive number, so a zero or missing price leaves the line
                                    // without a price key.
                                    if (priceMinor > 0) put("unitPriceMinor", priceMinor)
                                }
                        }))
                    }
                    // A sale always carries `issueInvoice`, true or false.
                    if (action == "sale") {
                        put("issueInvoice", issueInvoiceState.value)
                        // The nested `received` object appears only when the received flag is set.
                        // It reuses the same amount, method, reference and bank fields as the
                        // money actions.
                        if (receivedState.value) {
                            // All four received fields are sent as entered, including blank
                            // strings.
                            put("received", JSONObject()
                                .put("amountMinor", toMinor(amountMinorState.value))
                                .put("method", methodState.value)
                                .put("referenceNumber", referenceState.value)
                                .put("bankName", bankNameState.value))
                        }
                    }
                    // `direction` keeps the original action name, because the callback key below
                    // collapses both actions to "money". Without it the two directions could not
                    // be told apart.
                    if (action == "in" || action == "out") {
                        put("direction", action)
                        // The amount goes through the same `toMinor` conversion as the wallet and
                        // sale amounts.
                        put("amountMinor", toMinor(amountMinorState.value))
                        put("method", methodState.value)
                        put("referenceNumber", referenceState.value)
                        // `bankName` is sent as entered here, with no default, unlike the cheque
                        // deposit branch, which substitutes a fixed name when it is blank.
                        put("bankName", bankNameState.value)
                    }
                }
        }
    }
    // Only the callback key is remapped: "in" and "out" become "money" and "sale" stays "sale". The JSON
    // built above is passed unchanged.
    onSubmit(if (action == "in" || action == "out") "money" else action, json)
}

private class QuickFormAlertActionTakenItem(
    private val alertActionTaken: MutableState<String>,
) {
    @Composable 
    fun LazyItemScope.Content() {
        // Edits go straight into alertActionTaken with no trimming or checks, so an empty string
        // stays possible and must be handled by whoever reads it.
        OutlinedTextField(value = alertActionTaken.value, onValueChange = { alertActionTaken.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Action Taken") }, singleLine = true)
    }
}

private class QuickFormAlertOpChipsItem(
    private val alertOp: MutableState<String>,
) {
    @Composable 
    fun LazyItemScope.Content() {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The stored value is "acknowledge", not the "Ack" label, so readers of alertOp must
            // match the stored strings. Any other value leaves both chips unselected. Re-clicking
            // never clears the choice.
            FilterChip(selected = alertOp.value == "acknowledge", onClick = { alertOp.value = "acknowledge" }, label = { Text("Ack") })
            FilterChip(selected = alertOp.value == "close", onClick = { alertOp.value = "close" }, label = { Text("Close") })
        }
    }
}

private class QuickFormAlertRootCauseItem(
    private val alertRootCause: MutableState<String>,
) {
    @Composable 
    fun LazyItemScope.Content() {
        // Edits go straight into alertRootCause with no trimming or checks, so an empty string
        // stays possible and must be handled by whoever reads it.
        OutlinedTextField(value = alertRootCause.value, onValueChange = { alertRootCause.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Root Cause") }, singleLine = true)
    }
}

internal class QuickFormAmountItem(private val amount: MutableState<String>) {
  @Composable
  public operator fun LazyItemScope.invoke() {
    // The Decimal keyboard only changes which keys are shown. Input is not checked, so the state
    // can be empty or non-numeric and must be parsed by whoever reads it.
    OutlinedTextField(
      value = amount.value,
      onValueChange = { amount.value = it },
      modifier = Modifier.fillMaxWidth(),
      label = { Text("المبلغ") },
      keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
    )
  }
}

/**
 * Every keystroke writes the raw text into bank. The caller owns that state, so it outlives this
 * item's composition.
 */
internal class QuickFormBankField(
    private val bank: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        OutlinedTextField(
            value = bank.value,
            onValueChange = { x -> bank.value = x },
            modifier = Modifier.fillMaxWidth(),
            label = bankLabel,
            singleLine = true
        )
    }
}

/**
 * Holds one of two fixed values, "sellable" or "damaged". Any other value, including empty, leaves
 * both chips unselected. Clicking the selected chip keeps it selected, so once set the value is
 * never cleared here.
 */
internal class QuickFormChipsItem(private val crCondition: MutableState<String>) {
  @Composable
  public operator fun LazyItemScope.invoke() {
    Row(
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.Top
    ) {
      FilterChip(
        selected = crCondition.value == "sellable",
        onClick = { crCondition.value = "sellable" },
        label = { Text("صالح للبيع") }
      )
      FilterChip(
        selected = crCondition.value == "damaged",
        onClick = { crCondition.value = "damaged" },
        label = { Text("تالف") }
      )
    }
  }
}

private class QuickFormDecisionChipsItem(
    private val qcDecision: MutableState<String>,
) {
    @Composable 
    fun LazyItemScope.Content() {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The state holds "pass" or "reject". Any other value, such as an empty string, leaves
            // both chips unselected. Clicking the selected chip just writes the same value again,
            // so it never clears.
            FilterChip(selected = qcDecision.value == "pass", onClick = { qcDecision.value = "pass" }, label = { Text("Pass") })
            FilterChip(selected = qcDecision.value == "reject", onClick = { qcDecision.value = "reject" }, label = { Text("Reject") })
        }
    }
}

internal class QuickFormDocReasonField(
    private val docReason: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // singleLine keeps the field one line high. Text is stored untrimmed, so leading or
        // trailing spaces reach docReason as typed.
        OutlinedTextField(
            value = docReason.value,
            onValueChange = { x -> docReason.value = x },
            modifier = Modifier.fillMaxWidth(),
            label = docReasonLabel,
            singleLine = true
        )
    }
}

internal class QuickFormDocReasonItem(private val docReason: MutableState<String>) {
  @Composable
  public operator fun LazyItemScope.invoke() {
    // Every edit is written back unfiltered, so the state can hold empty or blank text. singleLine
    // keeps the field to one line.
    OutlinedTextField(
      value = docReason.value,
      onValueChange = { docReason.value = it },
      modifier = Modifier.fillMaxWidth(),
      label = { Text("سبب المرتجع") },
      singleLine = true
    )
  }
}

/**
 * Instances serve directly as lazy list item content. The values live in the caller's
 * MutableState, so they are not reset when the item scrolls away.
 */
internal class QuickFormGrossTareRow(
    private val wbGrossKg: MutableState<String>,
    private val wbTareKg: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // KeyboardType.Number only picks the soft keyboard. Any text, including empty or
            // non-numeric, still reaches the state, so readers must parse it.
            OutlinedTextField(
                value = wbGrossKg.value,
                onValueChange = { x -> wbGrossKg.value = x },
                modifier = Modifier.weight(1f),
                label = grossKgLabel,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
            OutlinedTextField(
                value = wbTareKg.value,
                onValueChange = { x -> wbTareKg.value = x },
                modifier = Modifier.weight(1f),
                label = tareKgLabel,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
        }
    }
}

/**
 * Shows two filter chips that act as a single choice over scSourceType. Each chip writes its own
 * fixed string into the shared state, so choosing one deselects the other.
 */
internal class QuickFormSourceTypeItem(
    private val scSourceType: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        Row(modifier = Modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, content = {
            FilterChip(
                selected = scSourceType.value == "goods_receipt",
                onClick = { scSourceType.value = "goods_receipt" },
                label = { Text("إذن استلام") },
                modifier = Modifier,
                enabled = true,
                leadingIcon = null,
                trailingIcon = null,
                interactionSource = null
            )
            FilterChip(
                selected = scSourceType.value == "delivery_note",
                onClick = { scSourceType.value = "delivery_note" },
                label = { Text("إذن تسليم") },
                modifier = Modifier,
                enabled = true,
                leadingIcon = null,
                trailingIcon = null,
                interactionSource = null
            )
        })
    }
}

/**
 * Edits docQty as free text. The value stays a String, so whoever reads it must parse it and cope
 * with an empty or non-numeric entry.
 */
internal class QuickFormCorrectedQtyItem(
    private val docQty: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        OutlinedTextField(
            value = docQty.value,
            // Every keystroke is stored unchanged. Nothing here trims, filters or checks the text, so
            // a pasted value may contain characters other than digits.
            onValueChange = { docQty.value = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = true,
            readOnly = false,
            label = { Text("الكمية المصححة") },
            placeholder = null,
            leadingIcon = null,
            trailingIcon = null,
            prefix = null,
            suffix = null,
            supportingText = null,
            isError = false,
            // KeyboardType.Number only asks for a numeric keyboard and does not restrict the text. The
            // other options are left unspecified, so the defaults apply.
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Unspecified,
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Unspecified
            ),
            singleLine = false,
            interactionSource = null
        )
    }
}

/**
 * Edits wbPlate as free text. The field keeps one line, and every edit is written back to the
 * state without any checking.
 */
internal class QuickFormPlateItem(
    private val wbPlate: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        OutlinedTextField(
            value = wbPlate.value,
            // The value is stored exactly as typed, with no case change or trimming, so spaces and an
            // empty string reach wbPlate.
            onValueChange = { wbPlate.value = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = true,
            readOnly = false,
            label = { Text("رقم اللوحة") },
            placeholder = null,
            leadingIcon = null,
            trailingIcon = null,
            prefix = null,
            suffix = null,
            supportingText = null,
            isError = false,
            singleLine = true,
            interactionSource = null
        )
    }
}

/**
 * Edits docReason as free text on a single line. Any content is accepted, including an empty
 * string.
 */
internal class QuickFormCorrectionReasonItem(
    private val docReason: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        OutlinedTextField(
            value = docReason.value,
            // Each edit replaces docReason with the raw text. Nothing here trims it or limits its
            // length.
            onValueChange = { docReason.value = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = true,
            readOnly = false,
            label = { Text("سبب التصحيح") },
            placeholder = null,
            leadingIcon = null,
            trailingIcon = null,
            prefix = null,
            suffix = null,
            supportingText = null,
            isError = false,
            singleLine = true,
            interactionSource = null
        )
    }
}

/**
 * Edits docQty as free text with its own label. The value stays a String, so its reader must parse
 * it and handle an empty or non-numeric entry.
 */
internal class QuickFormReturnQtyItem(
    private val docQty: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        OutlinedTextField(
            value = docQty.value,
            // Every keystroke is stored unchanged. Nothing here trims, filters or checks the text, so
            // a pasted value may contain characters other than digits.
            onValueChange = { docQty.value = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = true,
            readOnly = false,
            label = { Text("كمية المرتجع") },
            placeholder = null,
            leadingIcon = null,
            trailingIcon = null,
            prefix = null,
            suffix = null,
            supportingText = null,
            isError = false,
            // KeyboardType.Number only asks for a numeric keyboard and does not restrict the text. The
            // other options are left unspecified, so the defaults apply.
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Unspecified,
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Unspecified
            ),
            singleLine = false,
            interactionSource = null
        )
    }
}

/**
 * Raw text is stored on every change, so an empty or partly typed reading is possible.
 */
@Composable
internal fun LazyItemScope.QuickFormMtrKwhItem(mtrKwh: MutableState<String>) {
    // The number keyboard is a hint only; it does not filter pasted or hardware input.
    OutlinedTextField(
        value = mtrKwh.value,
        onValueChange = { mtrKwh.value = it },
        label = { Text(stringResource(R.string.quick_mtr_kwh_label)) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier.fillMaxWidth(),
    )
}

private class QuickFormNotesItem(
    private val qcNotes: MutableState<String>,
) {
    @Composable 
    fun LazyItemScope.Content() {
        // Each keystroke writes straight into the shared qcNotes state, untrimmed, so whoever owns
        // that state sees the text exactly as typed.
        OutlinedTextField(value = qcNotes.value, onValueChange = { qcNotes.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Notes") }, singleLine = true)
    }
}

/**
 * Ref + Bank row of the Quick form: two single-line text fields sharing
 * the row width equally.
 */
@Composable
internal fun QuickFormRefBankRow(ref: MutableState<String>, bank: MutableState<String>) {
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both fields take weight 1f, so each gets half the width left after the 8 dp gap. Every
        // keystroke is written straight into the caller's state.
        OutlinedTextField(
            value         = ref.value,
            onValueChange = { ref.value = it },
            singleLine    = true,
            modifier      = Modifier.weight(1f),
            label         = { Text("Ref") },
        )
        // This weight must stay equal to Ref's; changing only one makes the shares uneven.
        OutlinedTextField(
            value         = bank.value,
            onValueChange = { bank.value = it },
            singleLine    = true,
            modifier      = Modifier.weight(1f),
            label         = { Text("Bank") },
        )
    }
}

internal class QuickFormRefItem(private val ref: MutableState<String>) {
  @Composable
  public operator fun LazyItemScope.invoke() {
    // Raw text goes straight into the state with no trimming or validation. An empty value is kept
    // as an empty string.
    OutlinedTextField(
      value = ref.value,
      onValueChange = { ref.value = it },
      modifier = Modifier.fillMaxWidth(),
      label = { Text("رقم المرجع") },
      singleLine = true
    )
  }
}

/**
 * Renders the title, then docs, alerts and pending notices in that order; onBack is only invoked
 * by the second button.
 */
@Composable
internal fun QuickFormResultContent(
    result: QuickResult,
    context: Context,
    onBack: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = result.title,
            fontWeight = FontWeight.Black,
            fontSize = 16.sp,
            color = Color(0xFF065F46),
        )
        for (d in result.docs) {
            Text(
                text = "• " + d,
                fontWeight = FontWeight.Bold,
                color = Color(0xFF064E3B),
            )
        }
        for (a in result.alerts) {
            Text(text = "🔔 " + a, color = Color(0xFF92400E))
        }
        for (p in result.pending) {
            Text(text = "⚠ " + p, color = Color(0xFF92400E))
        }
        // Both buttons take weight 1f so they split the width equally; top alignment keeps them
        // level if one label wraps taller.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Shares the title and docs only; alerts and pending are left out. Title "T" with docs
            // ["a","b"] gives "T\n• a\n• b\nنظام صفقة"; empty docs leave a blank line before the
            // footer.
            OutlinedButton(
                onClick = {
                    val text =
                        result.title + "\n" +
                            result.docs.joinToString("\n") { "• " + it } +
                            "\nنظام صفقة"
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.setType("text/plain")
                    intent.putExtra(Intent.EXTRA_TEXT, text)
                    context.startActivity(Intent.createChooser(intent, "مشاركة المستند"))
                },
                modifier =
                    Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp),
            ) { Text("مشاركة المستند") }
            Button(
                onClick = onBack,
                modifier =
                    Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp),
            ) { Text("إصدار مستند جديد") }
        }
    }
}

/**
 * Every keystroke goes unfiltered into the caller's state, so whoever reads it must handle empty
 * or non-numeric text.
 */
@Composable
internal fun LazyItemScope.QuickFormRhHoursItem(rhHours: MutableState<String>) {
    // The decimal keyboard is only a hint, and pasted text bypasses it.
    OutlinedTextField(
        value = rhHours.value,
        onValueChange = { rhHours.value = it },
        label = { Text(stringResource(R.string.quick_rh_hours_label)) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        modifier = Modifier.fillMaxWidth(),
    )
}

internal class QuickFormScannedField(
    private val scannedText: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Unlike the other fields, this one is not singleLine. It grows past its 100dp minimum
        // with no upper bound, and user edits overwrite scannedText.
        OutlinedTextField(
            value = scannedText.value,
            onValueChange = { x -> scannedText.value = x },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 100.dp),
            label = scannedTextLabel
        )
    }
}

/**
 * SO basis selector of the Quick form: two filter chips choosing between
 * "input_weight" and "run_hours".
 */
@Composable
internal fun QuickFormSoBasisRow(soBasis: MutableState<String>) {
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Selection compares against exact literals, so any other value, including an empty
        // string, leaves both chips unselected. Clicking the selected chip writes the same value
        // again, so it never deselects.
        FilterChip(
            selected = soBasis.value == "input_weight",
            onClick  = { soBasis.value = "input_weight" },
            label    = { Text("SO: Weight") },
        )
        // The chips stay mutually exclusive only because both write the same state.
        FilterChip(
            selected = soBasis.value == "run_hours",
            onClick  = { soBasis.value = "run_hours" },
            label    = { Text("SO: Run-hours") },
        )
    }
}

/**
 * Each edit is written straight into the caller-owned state, so blank or padded text reaches the
 * reader unchanged.
 */
@Composable
internal fun LazyItemScope.QuickFormStopDescItem(stopDesc: MutableState<String>) {
    // singleLine stops the row growing inside the list.
    OutlinedTextField(
        value = stopDesc.value,
        onValueChange = { stopDesc.value = it },
        label = { Text(stringResource(R.string.quick_description_label)) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Each edit goes straight into the caller-owned state with no trimming or length limit.
 */
@Composable
internal fun LazyItemScope.QuickFormStopReasonItem(stopReason: MutableState<String>) {
    // singleLine keeps this row one line tall inside the list.
    OutlinedTextField(
        value = stopReason.value,
        onValueChange = { stopReason.value = it },
        label = { Text(stringResource(R.string.quick_reason_label)) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * The value stays text; converting it to a number, including the empty and non-numeric cases, is
 * left to the caller.
 */
@Composable
internal fun LazyItemScope.QuickFormWoDowntimeMinItem(woDowntimeMin: MutableState<String>) {
    // The numeric keyboard narrows typing but never guarantees digits-only content.
    OutlinedTextField(
        value = woDowntimeMin.value,
        onValueChange = { woDowntimeMin.value = it },
        label = { Text(stringResource(R.string.quick_wo_downtime_label)) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * The caller owns this state, and edits are kept verbatim with no trimming or emptiness check.
 */
@Composable
internal fun LazyItemScope.QuickFormWoTitleItem(woTitle: MutableState<String>) {
    // singleLine keeps the title field one line tall.
    OutlinedTextField(
        value = woTitle.value,
        onValueChange = { woTitle.value = it },
        label = { Text(stringResource(R.string.quick_wo_title_label)) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Stores each edit unfiltered. Number asks for a digits-only keyboard, but only as a hint, so the
 * value may be empty or non-numeric when read.
 */
@Composable
internal fun LazyItemScope.SoInputKgField(
    soInputKg: MutableState<String>,
) {
    OutlinedTextField(
        value = soInputKg.value,
        onValueChange = { soInputKg.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("كمية الداخل تامّ (كجم)") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
}

/**
 * Stores each edit unfiltered. Decimal asks for a keyboard with a decimal separator, but only as a
 * hint, so the value may be empty or non-numeric when read.
 */
@Composable
internal fun LazyItemScope.SoPlannedHoursField(
    soPlannedHours: MutableState<String>,
) {
    OutlinedTextField(
        value = soPlannedHours.value,
        onValueChange = { soPlannedHours.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("ساعات مطبوعة مخطط لها") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
    )
}

/**
 * Works like the planned-hours field: each edit is kept unfiltered, and the value may be empty or
 * non-numeric, so whoever reads it must parse it.
 */
@Composable
internal fun LazyItemScope.CoActualHoursField(
    coActualHours: MutableState<String>,
) {
    OutlinedTextField(
        value = coActualHours.value,
        onValueChange = { coActualHours.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("ساعات مطبوعة فعلية") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
    )
}

// The form screen builds its content and save handler through these two names.
private fun quickLazyContent(
    result: QuickResult?,
    actionType: String?,
    plantContext: QuickPlantContext?,
    dailyContext: QuickDailyContext,
    showStockSection: Boolean,
    quickData: QuickData,
    appState: AppUiState,
    onConfirmResult: () -> Unit,
    partyIdState: MutableState<String>,
    scrapItemState: MutableState<String>,
    truckPlateState: MutableState<String>,
    grossKgState: MutableState<String>,
    tareKgState: MutableState<String>,
    impurityState: MutableState<String>,
    scrapUnitState: MutableState<String>,
    paymentState: MutableState<String>,
    standardIdState: MutableState<String>,
    modeState: MutableState<String>,
    reactorIdState: MutableState<String>,
    inputKgState: MutableState<String>,
    runHoursState: MutableState<String>,
    closeOrderIdState: MutableState<String>,
    outputQuantities: SnapshotStateMap<String, String>,
    actualRunHoursState: MutableState<String>,
    qualityOrderIdState: MutableState<String>,
    qualityDetailsState: MutableState<String>,
    qualityDecisionState: MutableState<String>,
    qualityNotesState: MutableState<String>,
    standardState: MutableState<String>,
    alertsState: MutableState<String>,
    alertActionState: MutableState<String>,
    alertNoteState: MutableState<String>,
    alertActionTakenState: MutableState<String>,
    runHoursResultState: MutableState<String>,
    stopState: MutableState<String>,
    stopReasonState: MutableState<String>,
    stopDescriptionState: MutableState<String>,
    meterState: MutableState<String>,
    meterInputState: MutableState<String>,
    maintState: MutableState<String>,
    maintNoteState: MutableState<String>,
    maintDowntimeState: MutableState<String>,
    correctionTypeState: MutableState<String>,
    docIdState: MutableState<String>,
    docState: MutableState<String>,
    correctionQtyState: MutableState<String>,
    reasonCodeState: MutableState<String>,
    reasonState: MutableState<String>,
    returnConditionState: MutableState<String>,
    walletDetailsState: MutableState<String>,
    amountState: MutableState<String>,
    referenceState: MutableState<String>,
    chequeIdState: MutableState<String>,
    bankNameState: MutableState<String>,
    bankAccountIdState: MutableState<String>,
    scannedTextState: MutableState<String>,
    onApprovalAction: (String, JSONObject) -> Unit,
    customerParty: Boolean,
    siteIdState: MutableState<String>,
    siteQuantities: SnapshotStateMap<String, String>,
    searchState: MutableState<String>,
    itemPrices: SnapshotStateMap<String, String>,
    issueInvoiceState: MutableState<Boolean>,
    receivedState: MutableState<Boolean>,
    kindState: MutableState<String>,
): LazyListScope.() -> Unit = {
    quickFormItems(result, actionType, plantContext, dailyContext, showStockSection, quickData, appState, onConfirmResult, partyIdState, scrapItemState, truckPlateState, grossKgState, tareKgState, impurityState, scrapUnitState, paymentState, standardIdState, modeState, reactorIdState, inputKgState, runHoursState, closeOrderIdState, outputQuantities, actualRunHoursState, qualityOrderIdState, qualityDetailsState, qualityDecisionState, qualityNotesState, standardState, alertsState, alertActionState, alertNoteState, alertActionTakenState, runHoursResultState, stopState, stopReasonState, stopDescriptionState, meterState, meterInputState, maintState, maintNoteState, maintDowntimeState, correctionTypeState, docIdState, docState, correctionQtyState, reasonCodeState, reasonState, returnConditionState, walletDetailsState, amountState, referenceState, chequeIdState, bankNameState, bankAccountIdState, scannedTextState, onApprovalAction, customerParty, siteIdState, siteQuantities, searchState, itemPrices, issueInvoiceState, receivedState, kindState)
}

// The form screen builds its content and save handler through these two names.
private fun quickSaveAction(
    action: String,
    context: QuickPlantContext?,
    onSubmit: (String, JSONObject) -> Unit,
    outputsState: SnapshotStateMap<String, String>,
    qtys: SnapshotStateMap<String, String>,
    withLines: Boolean,
    siteIdState: MutableState<String>,
    partyIdState: MutableState<String>,
    scrapItemState: MutableState<String>,
    data: QuickData,
    truckPlateState: MutableState<String>,
    grossKgState: MutableState<String>,
    tareKgState: MutableState<String>,
    impurityState: MutableState<String>,
    pricePerTonMinorState: MutableState<String>,
    paymentState: MutableState<String>,
    startStandardIdState: MutableState<String>,
    assetIdState: MutableState<String>,
    shiftCodeState: MutableState<String>,
    startInputKgState: MutableState<String>,
    basisState: MutableState<String>,
    plannedRunHoursState: MutableState<String>,
    closeOrderIdState: MutableState<String>,
    actualRunHoursState: MutableState<String>,
    runHoursReasonState: MutableState<String>,
    qualityOrderIdState: MutableState<String>,
    qualityOutputIdState: MutableState<String>,
    qualityDecisionState: MutableState<String>,
    qualityNotesState: MutableState<String>,
    approveStandardIdState: MutableState<String>,
    alertIdState: MutableState<String>,
    alertActionState: MutableState<String>,
    alertRootCauseState: MutableState<String>,
    alertActionTakenState: MutableState<String>,
    runHoursState: MutableState<String>,
    stopOrderIdState: MutableState<String>,
    stopReasonState: MutableState<String>,
    stopDescriptionState: MutableState<String>,
    meterAssetIdState: MutableState<String>,
    meterKwhState: MutableState<String>,
    maintenanceAssetIdState: MutableState<String>,
    maintenanceTitleState: MutableState<String>,
    maintenanceDowntimeState: MutableState<String>,
    sourceTypeState: MutableState<String>,
    returnSourceIdState: MutableState<String>,
    returnItemState: MutableState<String>,
    returnQtyState: MutableState<String>,
    reasonCodeState: MutableState<String>,
    reasonState: MutableState<String>,
    returnConditionState: MutableState<String>,
    walletIdState: MutableState<String>,
    amountMinorState: MutableState<String>,
    referenceState: MutableState<String>,
    chequeIdState: MutableState<String>,
    bankNameState: MutableState<String>,
    bankAccountIdState: MutableState<String>,
    bankStatementPhotoState: MutableState<String>,
    prices: SnapshotStateMap<String, String>,
    issueInvoiceState: MutableState<Boolean>,
    receivedState: MutableState<Boolean>,
    methodState: MutableState<String>,
): () -> Unit = {
    submitQuickForm(action, context, onSubmit, outputsState, qtys, withLines, siteIdState, partyIdState, scrapItemState, data, truckPlateState, grossKgState, tareKgState, impurityState, pricePerTonMinorState, paymentState, startStandardIdState, assetIdState, shiftCodeState, startInputKgState, basisState, plannedRunHoursState, closeOrderIdState, actualRunHoursState, runHoursReasonState, qualityOrderIdState, qualityOutputIdState, qualityDecisionState, qualityNotesState, approveStandardIdState, alertIdState, alertActionState, alertRootCauseState, alertActionTakenState, runHoursState, stopOrderIdState, stopReasonState, stopDescriptionState, meterAssetIdState, meterKwhState, maintenanceAssetIdState, maintenanceTitleState, maintenanceDowntimeState, sourceTypeState, returnSourceIdState, returnItemState, returnQtyState, reasonCodeState, reasonState, returnConditionState, walletIdState, amountMinorState, referenceState, chequeIdState, bankNameState, bankAccountIdState, bankStatementPhotoState, prices, issueInvoiceState, receivedState, methodState)
}

// ── Rows, cards and pickers the screen calls ──

private val Muted = CoolGray
private val DarkBlue = Color(0xFF1E3A5F)
private val Orange = Color(0xFFEA580C)

private val bankLabel: @Composable () -> Unit = { Text("بنك الإيداع") }
private val docReasonLabel: @Composable () -> Unit = { Text("سبب الارتداد") }
private val grossKgLabel: @Composable () -> Unit = { Text("الوزن القائم (كجم)") }
private val tareKgLabel: @Composable () -> Unit = { Text("الفارغ (كجم)") }
private val scannedTextLabel: @Composable () -> Unit = { Text("نص الكشف الممسوح") }

private fun Modifier.card(radius: Int, shadow: Boolean): Modifier =
    (if (shadow) this.shadow(2.dp, RoundedCornerShape(radius.dp)) else this)
        .clip(RoundedCornerShape(radius.dp)).background(Color.White)

// The trading home names its icons; each maps to the nearest material icon.
@Composable
private fun extIcon(name: String, tint: Color, size: Dp) {
    val icon = when (name) {
        "bolt" -> Icons.Filled.Bolt
        "sendmoney" -> Icons.Filled.NorthEast
        "receivemoney" -> Icons.Filled.SouthWest
        "wallet" -> Icons.Filled.AccountBalanceWallet
        "doneall" -> Icons.Filled.CheckCircle
        else -> Icons.Filled.Build
    }
    Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(size))
}

private fun quickScreenSetQuery(state: MutableState<String>, value: String) {
    state.value = value
}

@Composable
private fun QuickSectionTitle(text: String) {
    Text(text, fontWeight = FontWeight.Black, fontSize = 15.sp)
}

@Composable
private fun QuickHeader(data: QuickData) {
    Column {
        Text("المسار السريع", fontWeight = FontWeight.Black, fontSize = 20.sp)
        Text("${data.actions.size} عملية متاحة لك", color = Muted, fontSize = 12.sp)
    }
}

@Composable
private fun QuickStripCard(strip: QuickStrip, data: QuickData) {
    val tint = if (strip.tone == "warning") Color(0xFFFEF3C7) else Color(0xFFE0F2FE)
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = tint)) {
        Column(Modifier.padding(12.dp)) {
            Text(strip.title, fontWeight = FontWeight.Bold)
            if (strip.message.isNotBlank()) Text(strip.message, fontSize = 12.sp)
        }
    }
}

@Composable
private fun QuickSetupCard(data: QuickData) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            QuickSectionTitle("تجهيز الشركة")
            data.home?.setupSteps?.forEach { step -> Text((if (step.done) "✓ " else "○ ") + step.labelAr) }
        }
    }
}

@Composable
private fun QuickNeededHeader(list: List<QuickNeededItem>) {
    QuickSectionTitle("مطلوب الآن (${list.size})")
}

@Composable
private fun QuickNeededRow(needed: QuickNeededItem, onPick: (String) -> Unit) {
    OutlinedCard(Modifier.fillMaxWidth().clickable { onPick(needed.actionKey) }) {
        Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(needed.labelAr, fontWeight = FontWeight.Bold)
            if (needed.count > 0) Text(needed.count.toString(), color = Orange, fontWeight = FontWeight.Black)
        }
    }
}

@Composable
private fun QuickPulseCard(pulse: QuickPulse) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            QuickSectionTitle(pulse.title.ifBlank { "نبض اليوم" })
            pulse.metrics.forEach { m ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(m.labelAr)
                    Text(m.value, fontWeight = FontWeight.Bold, color = if (m.isPositive) Emerald600 else Color(0xFFDC2626))
                }
            }
        }
    }
}

@Composable
private fun QuickActionsHeader(data: QuickData, showAll: Boolean, onToggle: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        QuickSectionTitle("عمليات سريعة")
        // The toggle only matters when there are more actions than the collapsed list holds.
        if (data.actions.size > 6) {
            TextButton(onClick = { onToggle(!showAll) }) { Text(if (showAll) "عرض أقل" else "عرض الكل (${data.actions.size})") }
        }
    }
}

// Actions with a native form open it; any other action is done on the website.
@Composable
private fun QuickActionRow(action: QuickActionDef, onOpenWebsitePhoto: () -> Unit, onPick: (String) -> Unit) {
    val (icon, tint) = actionVisual(action.key)
    OutlinedCard(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).clickable {
            if (action.key in NATIVE_FORMS) onPick(action.key) else onOpenWebsitePhoto()
        },
    ) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(24.dp))
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(action.labelAr, fontWeight = FontWeight.Bold)
                if (action.descriptionAr.isNotBlank()) Text(action.descriptionAr, fontSize = 12.sp, color = Muted)
            }
        }
    }
}

@Composable
private fun QuickRecentHeader() {
    QuickSectionTitle("آخر مستنداتي")
}

@Composable
private fun QuickRecentRow(doc: SearchDocItem) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text("${doc.typeAr} ${doc.number}", fontWeight = FontWeight.Bold)
        Text(doc.statusAr ?: doc.date.orEmpty(), color = Muted, fontSize = 12.sp)
    }
}

@Composable
private fun QuickCompletionCard(completion: QuickCompletion, onPick: (String) -> Unit) {
    val open = with(completion) {
        staleOrders.size + qcHoldOutputs.size + unpaidTickets.size + myUnacknowledgedAlerts.size +
            uninvoiced.size + onAccount.size + drafts.size + selfApprovals.size
    }
    Card(Modifier.fillMaxWidth().clickable { onPick("completion") }) {
        Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("محتاج استكمال", fontWeight = FontWeight.Black)
            Text(open.toString(), color = if (open > 0) Orange else Emerald600, fontWeight = FontWeight.Black)
        }
    }
}

// ── completion list rows ──

@Composable
private fun SectionHeader(title: String, count: Int, icon: ImageVector, complete: Boolean) {
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(if (complete) Icons.Filled.CheckCircle else icon, contentDescription = null, tint = if (complete) Emerald600 else Orange)
        Spacer(Modifier.width(8.dp))
        Text("$title ($count)", fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
        if (complete) Text("مكتمل", color = Emerald600, fontSize = 12.sp)
    }
}

// A completion row: its number or title, and a second line of detail.
@Composable
private fun CompletionRow(entry: JSONObject, detail: String, action: (@Composable () -> Unit)? = null) {
    OutlinedCard(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(entry.optString("number").ifBlank { entry.optString("title", entry.optString("id")) }, fontWeight = FontWeight.Bold)
                if (detail.isNotBlank()) Text(detail, fontSize = 12.sp, color = Muted)
            }
            action?.invoke()
        }
    }
}

@Composable
private fun StaleOrderItem(entry: JSONObject) = CompletionRow(entry, "مفتوح منذ ${entry.optInt("daysOpen")} يوم")

@Composable
private fun HoldOutputItem(entry: JSONObject) = CompletionRow(entry, "${entry.optString("itemName")} · ${entry.optDouble("qtyKg", 0.0).toLong()} كجم")

@Composable
private fun UnpaidTicketItem(entry: JSONObject) = CompletionRow(entry, "${entry.optString("partyName")} · ${egp(entry.optLong("amountMinor"))} ج.م")

@Composable
private fun AlertItem(entry: JSONObject) = CompletionRow(entry, entry.optString("message"))

@Composable
private fun UninvoicedItem(entry: JSONObject) = CompletionRow(entry, "${entry.optString("partyName")} · ${egp(entry.optLong("amountMinor"))} ج.م")

@Composable
private fun OnAccountItem(entry: JSONObject, data: QuickData, onRequestApproval: (String, JSONObject, String) -> Unit) {
    val requested = entry.optString("approvalStatus") == "requested"
    CompletionRow(entry, "${entry.optString("partyName")} · ${egp(entry.optLong("amountMinor"))} ج.م") {
        TextButton(onClick = { onRequestApproval("request_approval", entry, "") }, enabled = !requested) {
            Text(if (requested) "طُلبت الموافقة" else "طلب موافقة")
        }
    }
}

@Composable
private fun DraftItem(entry: JSONObject) = CompletionRow(entry, entry.optString("typeAr"))

@Composable
private fun SelfApprovalItem(entry: JSONObject, busy: Boolean, onRequestApproval: (String, JSONObject, String) -> Unit) {
    CompletionRow(entry, entry.optString("titleAr")) {
        TextButton(onClick = { onRequestApproval("review_self_approval", entry, "reviewed") }, enabled = !busy) { Text("تمت المراجعة") }
    }
}

@Composable
private fun Footer(completion: QuickCompletion) {
    Text("تُحدَّث القائمة عند الرجوع للرئيسية.", color = Muted, fontSize = 12.sp, modifier = Modifier.padding(vertical = 12.dp))
}

// ── form rows ──

// One chip per choice; tapping a chip stores its id.
@Composable
private fun RefPicker(title: String, refs: List<QuickRef>, state: MutableState<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, fontWeight = FontWeight.Bold)
        if (refs.isEmpty()) Text("لا توجد عناصر.", color = Muted)
        refs.forEach { ref ->
            FilterChip(
                selected = state.value == ref.id,
                onClick = { state.value = ref.id },
                label = { Text(ref.label.ifBlank { ref.id } + if (ref.subtitle.isNotBlank()) " · ${ref.subtitle}" else "") },
                modifier = Modifier.heightIn(min = 48.dp),
            )
        }
    }
}

@Composable
private fun QuickTextField(label: String, state: MutableState<String>, number: Boolean = false, singleLine: Boolean = true) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = singleLine,
        keyboardOptions = if (number) KeyboardOptions(keyboardType = KeyboardType.Decimal) else KeyboardOptions.Default,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun QuickResultCard(result: QuickResult, onConfirm: () -> Unit) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color(0xFFECFDF5))) {
        QuickFormResultContent(result, LocalContext.current, onConfirm)
    }
}

@Composable
private fun ErrorBanner(message: String) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color(0xFFFEE2E2))) {
        Text(message, color = Color(0xFF991B1B), modifier = Modifier.padding(12.dp), fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun ScrapSupplierField(quickData: QuickData, state: MutableState<String>) =
    PartyChooser(quickData.suppliers, state.value, { state.value = it }, "بحث عن المورد")

@Composable
private fun ScrapMaterialField(quickData: QuickData, state: MutableState<String>) =
    RefPicker("الخامة", quickData.items.map { QuickRef(it.itemId, it.itemName) }, state)

@Composable
private fun LazyItemScope.ScrapPlateField(state: MutableState<String>) = QuickFormPlateItem(state)(this)

@Composable
private fun LazyItemScope.ScrapWeightFields(gross: MutableState<String>, tare: MutableState<String>) = QuickFormGrossTareRow(gross, tare)(this)

@Composable
private fun ScrapPriceFields(impurity: MutableState<String>, pricePerTon: MutableState<String>) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(Modifier.weight(1f)) { QuickTextField("الشوائب %", impurity, number = true) }
        Box(Modifier.weight(1f)) { QuickTextField("سعر الطن (ج.م)", pricePerTon, number = true) }
    }
}

@Composable
private fun ScrapPaymentField(payment: MutableState<String>) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf("credit" to "آجل", "cash" to "نقدي").forEach { (k, label) ->
            FilterChip(selected = payment.value == k, onClick = { payment.value = k }, label = { Text(label) }, modifier = Modifier.heightIn(min = 48.dp))
        }
    }
}

@Composable
private fun StartOrderStandardPicker(ctx: QuickPlantContext, state: MutableState<String>) = RefPicker("المعيار", ctx.standards, state)

@Composable
private fun StartOrderModeField(state: MutableState<String>) = QuickFormSoBasisRow(state)

@Composable
private fun StartOrderReactorPicker(ctx: QuickPlantContext, state: MutableState<String>) = RefPicker("المفاعل", ctx.reactors, state)

@Composable
private fun LazyItemScope.StartOrderInputKgField(state: MutableState<String>) = SoInputKgField(state)

@Composable
private fun LazyItemScope.StartOrderRunHoursField(state: MutableState<String>) = SoPlannedHoursField(state)

@Composable
private fun CloseOrderPicker(ctx: QuickPlantContext, state: MutableState<String>) = RefPicker("أمر الإنتاج", ctx.openOrders, state)

@Composable
private fun CloseOrderOutputsHeader() = QuickSectionTitle("المخرجات (كجم)")

@Composable
private fun CloseOrderOutputRow(output: QuickStandardOutput, detail: QuickOrderDetail?, quantities: SnapshotStateMap<String, String>) {
    OutlinedTextField(
        value = quantities[output.itemId].orEmpty(),
        onValueChange = { quantities[output.itemId] = it },
        label = { Text(output.itemName.ifBlank { output.itemId }) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun LazyItemScope.CloseOrderActualHoursField(state: MutableState<String>) = CoActualHoursField(state)

@Composable
private fun QualityOrderPicker(ctx: QuickPlantContext, state: MutableState<String>) = RefPicker("أمر الإنتاج", ctx.openOrders, state)

@Composable
private fun QualityDetailsField(quickData: QuickData, state: MutableState<String>) =
    RefPicker("الصنف", quickData.items.map { QuickRef(it.itemId, it.itemName) }, state)

@Composable
private fun LazyItemScope.QualityDecisionField(state: MutableState<String>) = with(QuickFormDecisionChipsItem(state)) { Content() }

@Composable
private fun LazyItemScope.QualityNotesField(state: MutableState<String>) = with(QuickFormNotesItem(state)) { Content() }

@Composable
private fun StandardPicker(ctx: QuickPlantContext, state: MutableState<String>) = RefPicker("معيار مسودة", ctx.draftStandards, state)

@Composable
private fun StandardApprovalHint() = Text("اعتماد المعيار يجعله متاحاً لأوامر الإنتاج الجديدة.", color = Muted)

@Composable
private fun AlertPicker(ctx: QuickPlantContext, state: MutableState<String>) = RefPicker("التنبيه", ctx.openAlerts, state)

@Composable
private fun LazyItemScope.AlertActionField(state: MutableState<String>) = with(QuickFormAlertOpChipsItem(state)) { Content() }

@Composable
private fun LazyItemScope.AlertNoteField(state: MutableState<String>) = with(QuickFormAlertRootCauseItem(state)) { Content() }

@Composable
private fun LazyItemScope.AlertActionTakenField(state: MutableState<String>) = with(QuickFormAlertActionTakenItem(state)) { Content() }

@Composable
private fun WasteTodayHint() = Text("يعرض هدر اليوم مجمّعاً حسب الوردية.", color = Muted)

@Composable
private fun RunHoursStandardPicker(ctx: QuickPlantContext, state: MutableState<String>) = RefPicker("المعيار", ctx.standards, state)

@Composable
private fun LazyItemScope.RunHoursResultField(state: MutableState<String>) = QuickFormRhHoursItem(state)

@Composable
private fun StopOrderPicker(ctx: QuickPlantContext, state: MutableState<String>) = RefPicker("أمر الإنتاج", ctx.openOrders, state)

@Composable
private fun LazyItemScope.StopReasonField(state: MutableState<String>) = QuickFormStopReasonItem(state)

@Composable
private fun LazyItemScope.StopDescriptionField(state: MutableState<String>) = QuickFormStopDescItem(state)

@Composable
private fun MeterAssetPicker(ctx: QuickPlantContext, state: MutableState<String>) = RefPicker("الماكينة", ctx.machines, state)

@Composable
private fun LazyItemScope.MeterReadingField(state: MutableState<String>) = QuickFormMtrKwhItem(state)

@Composable
private fun MaintenanceAssetPicker(ctx: QuickPlantContext, state: MutableState<String>) = RefPicker("الماكينة", ctx.machines, state)

@Composable
private fun LazyItemScope.MaintenanceNoteField(state: MutableState<String>) = QuickFormWoTitleItem(state)

@Composable
private fun LazyItemScope.MaintenanceDowntimeField(state: MutableState<String>) = QuickFormWoDowntimeMinItem(state)

@Composable
private fun LazyItemScope.CorrectionTypeField(state: MutableState<String>) = QuickFormSourceTypeItem(state)(this)

@Composable
private fun CorrectionDocPicker(docs: List<QuickRef>, state: MutableState<String>) = RefPicker("المستند", docs, state)

@Composable
private fun DocLinePicker(doc: QuickDoc, state: MutableState<String>) =
    RefPicker("البند", doc.lines.map { QuickRef(it.itemId, it.itemName, "${it.qty.toLong()}") }, state)

@Composable
private fun LazyItemScope.CorrectionQtyField(state: MutableState<String>) = QuickFormCorrectedQtyItem(state)(this)

@Composable
private fun CorrectionReasonCodePicker(daily: QuickDailyContext, state: MutableState<String>) =
    RefPicker("سبب التصحيح", daily.reasonCodes.ifEmpty { listOf(QuickRef("wrong_qty", "كمية خاطئة")) }, state)

@Composable
private fun LazyItemScope.CorrectionReasonField(state: MutableState<String>) = QuickFormCorrectionReasonItem(state)(this)

@Composable
private fun ReturnDocPicker(docs: List<QuickRef>, customerReturn: Boolean, state: MutableState<String>) =
    RefPicker(if (customerReturn) "إذن التسليم" else "إذن الاستلام", docs, state)

@Composable
private fun LazyItemScope.ReturnQtyField(state: MutableState<String>) = QuickFormReturnQtyItem(state)(this)

@Composable
private fun LazyItemScope.ReturnConditionField(state: MutableState<String>) = with(QuickFormChipsItem(state)) { invoke() }

@Composable
private fun LazyItemScope.ReturnReasonField(state: MutableState<String>) = with(QuickFormDocReasonItem(state)) { invoke() }

@Composable
private fun WalletPartyPicker(customer: Boolean, quickData: QuickData, state: MutableState<String>) =
    PartyChooser(if (customer) quickData.customers else quickData.suppliers, state.value, { state.value = it }, if (customer) "بحث عن العميل" else "بحث عن المورد", if (customer) "customer" else "supplier")

@Composable
private fun WalletAccountField(quickData: QuickData, state: MutableState<String>) = RefPicker("المحفظة", quickData.wallets, state)

@Composable
private fun LazyItemScope.WalletAmountField(state: MutableState<String>) = with(QuickFormAmountItem(state)) { invoke() }

@Composable
private fun LazyItemScope.WalletReferenceField(state: MutableState<String>) = with(QuickFormRefItem(state)) { invoke() }

@Composable
private fun ChequePicker(daily: QuickDailyContext, state: MutableState<String>) =
    RefPicker("الشيك", daily.cheques.map { QuickRef(it.id, "${it.number} · ${it.partyName}", "${egp(it.amountMinor)} ج.م") }, state)

@Composable
private fun LazyItemScope.ChequeDepositBankField(state: MutableState<String>) = QuickFormBankField(state)(this)

@Composable
private fun LazyItemScope.ChequeBounceReasonField(state: MutableState<String>) = QuickFormDocReasonField(state)(this)

@Composable
private fun BankAccountPicker(daily: QuickDailyContext, state: MutableState<String>) = RefPicker("الحساب البنكي", daily.bankAccounts, state)

@Composable
private fun LazyItemScope.BankStatementTextField(state: MutableState<String>) = QuickFormScannedField(state)(this)

@Composable
private fun NoPendingApprovals() = Text("لا توجد موافقات معلّقة.", color = Muted)

// A decision is sent through the form's save path as the pending_approvals action.
@Composable
private fun PendingApprovalCard(approval: QuickPendingApproval, onDecide: (String, JSONObject) -> Unit) {
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(approval.titleAr.ifBlank { approval.kind }, fontWeight = FontWeight.Bold)
            Text(approval.requestedBy + (approval.amountMinor?.let { " · ${egp(it)} ج.م" } ?: ""), color = Muted, fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { onDecide("pending_approvals", JSONObject().put("approvalId", approval.id).put("decision", "approve")) }) { Text("موافقة") }
                OutlinedButton(onClick = { onDecide("pending_approvals", JSONObject().put("approvalId", approval.id).put("decision", "reject")) }) { Text("رفض") }
            }
        }
    }
}

@Composable
private fun MovementPartyPicker(customer: Boolean, quickData: QuickData, state: MutableState<String>) =
    PartyChooser(if (customer) quickData.customers else quickData.suppliers, state.value, { state.value = it }, if (customer) "بحث عن العميل" else "بحث عن المورد", if (customer) "customer" else "supplier")

// Quantities typed for one site do not carry over to another.
@Composable
private fun MovementSitePicker(quickData: QuickData, siteIdState: MutableState<String>, qtyMap: SnapshotStateMap<String, String>) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        quickData.sites.forEach { site ->
            FilterChip(
                selected = siteIdState.value == site.id,
                onClick = { if (siteIdState.value != site.id) { siteIdState.value = site.id; qtyMap.clear() } },
                label = { Text(site.name.ifBlank { site.id }) },
                modifier = Modifier.heightIn(min = 48.dp),
            )
        }
    }
}

@Composable
private fun MovementSearchField(state: MutableState<String>) = QuickTextField("بحث عن صنف", state)

@Composable
private fun MovementItemRow(row: Triple<String, String, Double?>, qtyMap: SnapshotStateMap<String, String>, priceMap: SnapshotStateMap<String, String>, actionType: String?) {
    Column {
        Text(row.second, fontWeight = FontWeight.Bold)
        Text("الرصيد: " + (row.third?.let { "%,.0f".format(Locale.US, it) } ?: "—"), fontSize = 12.sp, color = Muted)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = qtyMap[row.first].orEmpty(), onValueChange = { qtyMap[row.first] = it },
                label = { Text("الكمية") }, singleLine = true, modifier = Modifier.weight(1f),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            OutlinedTextField(
                value = priceMap[row.first].orEmpty(), onValueChange = { priceMap[row.first] = it },
                label = { Text(if (actionType == "sale") "سعر البيع" else "سعر الشراء") }, singleLine = true, modifier = Modifier.weight(1f),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
        }
    }
}

@Composable
private fun QuickSwitchRow(label: String, state: MutableState<Boolean>) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(label)
        Switch(checked = state.value, onCheckedChange = { state.value = it })
    }
}

@Composable
private fun IssueInvoiceSwitch(state: MutableState<Boolean>) = QuickSwitchRow("إصدار فاتورة", state)

@Composable
private fun ReceivedNowSwitch(state: MutableState<Boolean>) = QuickSwitchRow("تم استلام مبلغ الآن", state)

@Composable
private fun LazyItemScope.MovementAmountField(state: MutableState<String>) = with(QuickFormAmountItem(state)) { invoke() }

@Composable
private fun MovementPaymentKindField(state: MutableState<String>) = MethodPicker(state.value) { state.value = it }

@Composable
private fun MovementChequeFields(ref: MutableState<String>, bank: MutableState<String>) = QuickFormRefBankRow(ref, bank)
