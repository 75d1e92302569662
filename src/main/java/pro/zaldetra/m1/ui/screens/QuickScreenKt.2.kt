/*
 * Assembles the request body for each quick-form action from the screen's Compose state holders
 * and passes it, with an action key, to the caller's submit callback. The function only reads the
 * `.value` of each state and the contents of each map; it never writes them back. Text input is
 * parsed leniently: numbers that fail to parse become 0 or 0.0, and a blank item id falls back to
 * the first entry of `data.items`, or an empty string if there is none. Site ids come from
 * `QuickPlantContext` when it is non-null. Values are read once per call, so callers must invoke
 * it after input is final.
 */
package pro.zaldetra.m1.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.json.JSONArray
import org.json.JSONObject
import pro.zaldetra.m1.data.QuickData
import pro.zaldetra.m1.data.QuickPlantContext

// Builds the JSON payload for a submitted quick form, choosing the fields by action name,
// and passes it to the submit callback. Unknown actions fall through to the party/lines
// payload; "in" and "out" are submitted as "money".
private fun submitQuickForm(
    action: String,
    context: QuickPlantContext?,
    onSubmit: (String, JSONObject) -> Unit,
    outputsState: SnapshotStateMap<String, String>,
    qtys: SnapshotStateMap<String, Int>,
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
            val lines = qtys.filterValues { it > 0 }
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
    // Only the callback key is remapped: "in" becomes "money" and "sale" stays "sale". The JSON
    // built above is passed unchanged.
    onSubmit(if (action == "in" || action == "out") "money" else action, json)
}
