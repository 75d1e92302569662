/*
 * Shows a full-screen quick-entry form for one action chosen by `key`. The layout has a header
 * with the action's title and a close button, a scrolling body built by `quickLazyContent`, and a
 * save button whose click handler comes from `quickSaveAction`. `QuickFormScreen` creates every
 * form field as remembered Compose state and hands the same state holders to both helpers, so
 * values edited in the list are the ones the save action reads. Once `state.quickResult` is
 * non-null the save button disappears. While `state.quickBusy` is true the button is disabled and
 * shows a spinner.
 */
package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import pro.zaldetra.m1.data.QuickData
import pro.zaldetra.m1.ui.AppUiState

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
  // `isPurchaseOrder` is true, for "in" only `isSaleSide` is true, and for any other key both are
  // false.
  val isPurchaseOrder = key == "sale" || key == "purchase"
  val isSaleSide = key == "sale" || key == "in"
  // Every field uses `remember` with no keys, so its value survives recomposition. If this
  // composable stays in place while `key` changes, fields keep what was already typed and are not
  // reset to the defaults below.
  val refCode = remember { mutableStateOf("") }
  // Defaults to the first site's id, or an empty string when `data.sites` is empty. The item,
  // wallet and context-based fields below follow the same first-or-empty rule.
  val siteId = remember { mutableStateOf(data.sites.firstOrNull()?.id ?: "") }
  val lines = remember { mutableStateMapOf<String, String>() }
  val amounts = remember { mutableStateMapOf<String, String>() }
  val orderForm = remember { mutableStateOf(true) }
  val hasCheque = remember { mutableStateOf(false) }
  val bank = remember { mutableStateOf("") }
  val payTab = remember { mutableStateOf("cash") }
  val chequeNumber = remember { mutableStateOf("") }
  val dueDate = remember { mutableStateOf("") }
  val fxAmount = remember { mutableStateOf("") }
  val fxRate = remember { mutableStateOf("") }
  val weightVal = remember { mutableStateOf("") }
  val netWeight = remember { mutableStateOf("") }
  val bran = remember { mutableStateOf("0") }
  val wasteNote = remember { mutableStateOf("") }
  val itemId = remember { mutableStateOf(data.items.firstOrNull()?.itemId ?: "") }
  val pState = remember { mutableStateOf("credit") }
  // Plant defaults come from `plantContext`, which may be null. In that case the standard, reactor
  // and shift fields all start empty.
  val mountId = remember { mutableStateOf(plantCtx?.defaultStandardId ?: "") }
  val artworkId = remember { mutableStateOf(plantCtx?.defaultReactorId ?: "") }
  val shiftCode = remember { mutableStateOf(plantCtx?.defaultShiftCode ?: "") }
  val specialPrice = remember { mutableStateOf("1000") }
  val measureKind = remember { mutableStateOf("input_weight") }
  val measureMicrons = remember { mutableStateOf("8") }
  val measureGsm = remember { mutableStateOf("8") }
  val orderId = remember { mutableStateOf(plantCtx?.openOrders?.firstOrNull()?.id ?: "") }
  val rollIds = remember { mutableStateMapOf<String, String>() }
  val nextStepId = remember { mutableStateOf("") }
  val nextMachineId = remember { mutableStateOf("") }
  val qcOrderId = remember { mutableStateOf(plantCtx?.openOrders?.firstOrNull()?.id ?: "") }
  val qcItemId = remember { mutableStateOf(data.items.firstOrNull()?.itemId ?: "") }
  val qcOutcome = remember { mutableStateOf("pass") }
  val qcGsm = remember { mutableStateOf("") }
  val qcVariance = remember { mutableStateOf(plantCtx?.draftStandards?.firstOrNull()?.id ?: "") }
  val alertId = remember { mutableStateOf(plantCtx?.openAlerts?.firstOrNull()?.id ?: "") }
  val alertAction = remember { mutableStateOf("acknowledge") }
  val alertNote = remember { mutableStateOf("خطأ تشغيل") }
  val lostMeters = remember { mutableStateOf("") }
  val requestOrderId = remember { mutableStateOf(plantCtx?.openOrders?.firstOrNull()?.id ?: "") }
  val breakRollId = remember { mutableStateOf("عطل") }
  val breakMeters = remember { mutableStateOf("") }
  val breakMachine = remember { mutableStateOf(plantCtx?.machines?.firstOrNull()?.id ?: "") }
  val wasteRollId = remember { mutableStateOf("") }
  val wasteMachine = remember { mutableStateOf(plantCtx?.machines?.firstOrNull()?.id ?: "") }
  val totalInputLb = remember { mutableStateOf("") }
  val finalOutputKg = remember { mutableStateOf("0") }
  val dailyCtx = data.dailyContext
  val sourceType = remember { mutableStateOf("goods_receipt") }
  val grnLineReason = remember { mutableStateOf("wrong_qty") }
  // The initial source depends on the action. For "customer_return" it is the first recent
  // delivery note; for any other key it is the first recent receipt. `dailyCtx` is read without a
  // null check, so `dailyContext` must be non-null here.
  val sourceId = remember { mutableStateOf(if (key == "customer_return") dailyCtx.recentDeliveryNotes.firstOrNull()?.id ?: "" else dailyCtx.recentReceipts.firstOrNull()?.id ?: "") }
  val sourceReason = remember { mutableStateOf("") }
  val sourceDisposition = remember { mutableStateOf("sellable") }
  val supervisorName = remember { mutableStateOf("") }
  val discountedTotal = remember { mutableStateOf("") }
  val walletId = remember { mutableStateOf(data.wallets.firstOrNull()?.id ?: "") }
  val chequeId = remember { mutableStateOf(dailyCtx.cheques.firstOrNull()?.id ?: "") }
  val settlementBankId = remember { mutableStateOf(dailyCtx.bankAccounts.firstOrNull()?.id ?: "") }
  val depositRef = remember { mutableStateOf("") }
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
    val lazyScope = remember(screenResult, onClose, key, data, plantCtx, dailyCtx, onSave, isSaleSide, isPurchaseOrder, state) {
      quickLazyContent(screenResult, key, plantCtx, dailyCtx, isPurchaseOrder, data, state, onClose, refCode, itemId, fxRate, weightVal, netWeight, bran, wasteNote, pState, mountId, measureKind, artworkId, specialPrice, measureMicrons, orderId, rollIds, nextStepId, qcOrderId, qcItemId, qcOutcome, qcGsm, qcVariance, alertId, alertAction, alertNote, lostMeters, measureGsm, requestOrderId, breakRollId, breakMeters, breakMachine, wasteRollId, wasteMachine, totalInputLb, finalOutputKg, sourceType, sourceId, sourceReason, supervisorName, grnLineReason, discountedTotal, sourceDisposition, walletId, bank, chequeNumber, chequeId, dueDate, settlementBankId, depositRef, onSave, isSaleSide, siteId, lines, fxAmount, amounts, orderForm, hasCheque, payTab)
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
      val saveEnabled = !state.quickBusy
      // Remembered on a smaller key set than the content, and `state` is neither a key nor passed
      // in. The action sees field edits only through the shared state holders, which it reads when
      // clicked.
      val saveAction = remember(plantCtx, key, data, onSave, isPurchaseOrder) {
        quickSaveAction(key, plantCtx, onSave, rollIds, lines, isPurchaseOrder, siteId, refCode, itemId, data, fxRate, weightVal, netWeight, bran, wasteNote, pState, mountId, artworkId, shiftCode, specialPrice, measureKind, measureMicrons, orderId, nextStepId, nextMachineId, qcOrderId, qcItemId, qcOutcome, qcGsm, qcVariance, alertId, alertAction, alertNote, lostMeters, measureGsm, requestOrderId, breakRollId, breakMeters, breakMachine, wasteRollId, wasteMachine, totalInputLb, finalOutputKg, sourceType, sourceId, sourceReason, supervisorName, grnLineReason, discountedTotal, sourceDisposition, walletId, bank, chequeNumber, chequeId, dueDate, settlementBankId, depositRef, amounts, orderForm, hasCheque, payTab)
      }
      // Enablement follows `quickBusy` on every recomposition, so repeated taps are blocked while
      // a save is in flight.
      Button(onClick = saveAction, modifier = Modifier.fillMaxWidth().padding(16.dp).heightIn(min = 56.dp), enabled = saveEnabled) {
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
  val tint = MaterialTheme.colorScheme.onSurface
  Icon(
    imageVector = Icons.Outlined.Close,
    contentDescription = "إغلاق",
    tint = tint
  )
}
