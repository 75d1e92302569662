/*
 * Builds the rows of a lazy list for a quick-entry form, choosing which rows appear from an
 * action-type string and a few context objects. Each row composable receives the MutableState or
 * SnapshotStateMap it reads and writes, so the caller owns every field value and this function
 * decides only which rows exist and in what order. Some branches read state values while the list
 * is built, such as mode, alert action, correction type, payment kind and the second sale field.
 * Changing one of those values therefore recomposes the list and adds or drops rows. An error
 * banner from the app state is appended after whatever rows were chosen.
 */
package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import pro.zaldetra.m1.data.QuickDailyContext
import pro.zaldetra.m1.data.QuickData
import pro.zaldetra.m1.data.QuickPlantContext
import pro.zaldetra.m1.data.QuickResult
import pro.zaldetra.m1.ui.AppUiState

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
    headerState: MutableState<String>,
    scrapLinesState: MutableState<String>,
    scrapNoteState: MutableState<String>,
    scrapWeightState: MutableState<String>,
    scrapCountState: MutableState<String>,
    scrapPriceState: MutableState<String>,
    scrapUnitState: MutableState<String>,
    scrapTotalState: MutableState<String>,
    orderState: MutableState<String>,
    modeState: MutableState<String>,
    orderDetailsState: MutableState<String>,
    orderNoteState: MutableState<String>,
    runHoursState: MutableState<String>,
    outputIdState: MutableState<String>,
    outputQuantities: SnapshotStateMap<String, String>,
    signatureState: MutableState<String>,
    qualityResultState: MutableState<String>,
    qualityDetailsState: MutableState<String>,
    qualityNoteState: MutableState<String>,
    qualitySubmitState: MutableState<String>,
    standardState: MutableState<String>,
    alertsState: MutableState<String>,
    alertActionState: MutableState<String>,
    alertNoteState: MutableState<String>,
    alertSubmitState: MutableState<String>,
    runHoursResultState: MutableState<String>,
    stopState: MutableState<String>,
    stopReasonState: MutableState<String>,
    stopSubmitState: MutableState<String>,
    meterState: MutableState<String>,
    meterInputState: MutableState<String>,
    maintState: MutableState<String>,
    maintNoteState: MutableState<String>,
    maintSubmitState: MutableState<String>,
    correctionTypeState: MutableState<String>,
    docIdState: MutableState<String>,
    docState: MutableState<String>,
    correctionQtyState: MutableState<String>,
    correctionNoteState: MutableState<String>,
    submitState: MutableState<String>,
    refundState: MutableState<String>,
    walletDetailsState: MutableState<String>,
    typeState: MutableState<String>,
    chequeState: MutableState<String>,
    chequeHeaderState: MutableState<String>,
    chequeDepositState: MutableState<String>,
    bankPhotoState: MutableState<String>,
    bankNoteState: MutableState<String>,
    onApprovalAction: (String, Boolean) -> Unit,
    customerParty: Boolean,
    siteIdState: MutableState<String>,
    siteQuantities: SnapshotStateMap<String, String>,
    searchState: MutableState<String>,
    itemQuantities: SnapshotStateMap<String, String>,
    saleFieldState1: MutableState<String>,
    saleFieldState2: MutableState<Boolean>,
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
        item { ScrapSupplierField(quickData, headerState) }
        item { ScrapMaterialField(quickData, scrapLinesState) }
        item { ScrapNoteField(scrapNoteState) }
        item { ScrapWeightFields(scrapWeightState, scrapCountState) }
        item { ScrapPriceFields(scrapPriceState, scrapUnitState) }
        item { ScrapTotalField(scrapTotalState) }
    } else if (actionType == "start_order" && plantContext != null) {
        item { StartOrderPicker(plantContext, orderState) }
        item { StartOrderModeField(modeState) }
        item { StartOrderDetailsField(plantContext, orderDetailsState) }
        item { StartOrderNoteField(orderNoteState) }
        // The run-hours field depends on the current mode value, so switching the mode to or from
        // "run_hours" inserts or removes this row on the next recomposition.
        if (modeState.value == "run_hours") {
            item { StartOrderRunHoursField(runHoursState) }
        }
    } else if (actionType == "close_order" && plantContext != null) {
        item { CloseOrderOutputPicker(plantContext, outputIdState) }
        // The picked output id selects an order detail, and that detail's standardId selects the
        // standard. When no detail matches, the standard lookup compares against a null id.
        val detail = plantContext.orderDetails.firstOrNull { it.id == outputIdState.value }
        val standard = plantContext.standardDetails.firstOrNull { it.id == detail?.standardId }
        // The header and output rows appear only for a matched standard that has outputs. The
        // signature field below is added in every case.
        if (standard != null && standard.outputs.isNotEmpty()) {
            item { CloseOrderOutputsHeader() }
            // Every output row writes into the same outputQuantities map and also receives the
            // matched detail, which may be null.
            items(standard.outputs) { output ->
                CloseOrderOutputRow(output, detail, outputQuantities)
            }
        }
        item { CloseOrderSignatureField(signatureState) }
    } else if (actionType == "quality_result" && plantContext != null) {
        item { QualityCheckPicker(plantContext, qualityResultState) }
        item { QualityDetailsField(quickData, qualityDetailsState) }
        item { QualityNoteField(qualityNoteState) }
        item { QualityDecisionField(qualitySubmitState) }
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
            item { AlertResolutionField(alertSubmitState) }
        }
    } else if (actionType == "waste_today") {
        item { WasteTodayHint() }
    } else if (actionType == "run_hours_calculator" && plantContext != null) {
        item { RunHoursOrderPicker(plantContext, orderState) }
        item { RunHoursResultField(runHoursResultState) }
    } else if (actionType == "report_stop" && plantContext != null) {
        item { StopAssetPicker(plantContext, stopState) }
        item { StopReasonField(stopReasonState) }
        item { StopPriorityField(stopSubmitState) }
    } else if (actionType == "meter_reading" && plantContext != null) {
        item { MeterAssetPicker(plantContext, meterState) }
        item { MeterReadingField(meterInputState) }
    } else if (actionType == "maintenance_wo" && plantContext != null) {
        item { MaintenanceAssetPicker(plantContext, maintState) }
        item { MaintenanceNoteField(maintNoteState) }
        item { MaintenancePriorityField(maintSubmitState) }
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
        item { CorrectionNoteField(dailyContext, correctionNoteState) }
        item { CorrectionReasonField(submitState) }
    } else if (actionType == "customer_return" || actionType == "supplier_return") {
        // A customer return draws on delivery notes and a supplier return draws on receipts. Only
        // customer returns add the refund row.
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
            item { ReturnRefundField(refundState) }
        }
        item { ReturnReasonField(submitState) }
    } else if (actionType == "wallet_collect" || actionType == "wallet_pay") {
        val customerWallet = actionType == "wallet_collect"
        // wallet_collect sets customerWallet to true and wallet_pay sets it to false. typeState
        // and chequeState also back fields in the movement branch, so a value typed here is what
        // those fields show if the action type changes while the same states are kept.
        item { WalletPartyPicker(customerWallet, quickData, headerState) }
        item { WalletAccountField(quickData, walletDetailsState) }
        item { WalletAmountField(typeState) }
        item { WalletNoteField(chequeState) }
    } else if (actionType == "cheque_deposit" || actionType == "cheque_collect" || actionType == "cheque_bounce") {
        // All three cheque actions share the picker. cheque_deposit adds a deposit field,
        // cheque_bounce adds a reason field, and cheque_collect adds nothing more.
        item { ChequePicker(dailyContext, chequeHeaderState) }
        if (actionType == "cheque_deposit") {
            item { ChequeDepositField(chequeDepositState) }
        } else if (actionType == "cheque_bounce") {
            item { ChequeBounceReasonField(submitState) }
        }
    } else if (actionType == "bank_statement_photo") {
        item { BankAccountPicker(dailyContext, bankPhotoState) }
        item { BankStatementFileField(bankNoteState) }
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
        item { MovementPartyPicker(customerParty, quickData, headerState) }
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
            // Each row receives both quantity maps plus the action type, and the quantities it
            // edits live in the caller's maps.
            items(visibleRows) { row ->
                MovementItemRow(row, siteQuantities, itemQuantities, actionType)
            }
        }
        // The two sale-only fields are added after the item list. The second field is a Boolean
        // that controls the payment rows below.
        if (actionType == "sale") {
            item { SaleField1(saleFieldState1) }
            item { SaleField2(saleFieldState2) }
        }
        // in and out always show the amount and payment-kind rows. Other movement types show them
        // only while saleFieldState2 is true.
        if (actionType == "in" || actionType == "out" || saleFieldState2.value) {
            item { MovementAmountField(typeState) }
            item { MovementPaymentKindField(kindState) }
            // The extra cheque fields depend on the payment kind being exactly "cheque". Choosing
            // another kind removes them on recomposition.
            if (kindState.value == "cheque") {
                item { MovementChequeFields(chequeState, chequeDepositState) }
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
