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
package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.json.JSONObject
import pro.zaldetra.m1.data.QuickDailyContext
import pro.zaldetra.m1.data.QuickData
import pro.zaldetra.m1.data.QuickParty
import pro.zaldetra.m1.data.QuickPlantContext
import pro.zaldetra.m1.data.QuickResult
import pro.zaldetra.m1.ui.AppUiState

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

fun quickFormScreenBuild(result: QuickResult, text: String, plantContext: QuickPlantContext?, dailyContext: QuickDailyContext?, loading: Boolean, data: QuickData, appState: AppUiState, onDone: () -> Unit, state1: MutableState<*>, state2: MutableState<*>, state3: MutableState<*>, state4: MutableState<*>, state5: MutableState<*>, state6: MutableState<*>, state7: MutableState<*>, state8: MutableState<*>, state9: MutableState<*>, state10: MutableState<*>, state11: MutableState<*>, state12: MutableState<*>, state13: MutableState<*>, state14: MutableState<*>, stateMap: SnapshotStateMap<*, *>, state15: MutableState<*>, state16: MutableState<*>, state17: MutableState<*>, state18: MutableState<*>, state19: MutableState<*>, state20: MutableState<*>, state21: MutableState<*>, state22: MutableState<*>, state23: MutableState<*>, state24: MutableState<*>, state25: MutableState<*>, state26: MutableState<*>, state27: MutableState<*>, state28: MutableState<*>, state29: MutableState<*>, state30: MutableState<*>, state31: MutableState<*>, state32: MutableState<*>, state33: MutableState<*>, state34: MutableState<*>, state35: MutableState<*>, state36: MutableState<*>, state37: MutableState<*>, state38: MutableState<*>, state39: MutableState<*>, state40: MutableState<*>, state41: MutableState<*>, state42: MutableState<*>, state43: MutableState<*>, state44: MutableState<*>, state45: MutableState<*>, state46: MutableState<*>, state47: MutableState<*>, onSubmit: (String, JSONObject) -> Unit, enabled: Boolean, state48: MutableState<*>, stateMap1: SnapshotStateMap<*, *>, state49: MutableState<*>, stateMap2: SnapshotStateMap<*, *>, state50: MutableState<*>, state51: MutableState<*>, state52: MutableState<*>, scope: LazyListScope): Unit {
    // Arguments are forwarded by position. stateMap sits between state14 and state15, onSubmit and
    // enabled between state47 and state48, and stateMap1 and stateMap2 follow state48 and state49.
    // quickFormScreenItems244 must declare exactly this order.
    return quickFormScreenItems244(result, text, plantContext, dailyContext, loading, data, appState, onDone, state1, state2, state3, state4, state5, state6, state7, state8, state9, state10, state11, state12, state13, state14, stateMap, state15, state16, state17, state18, state19, state20, state21, state22, state23, state24, state25, state26, state27, state28, state29, state30, state31, state32, state33, state34, state35, state36, state37, state38, state39, state40, state41, state42, state43, state44, state45, state46, state47, onSubmit, enabled, state48, stateMap1, state49, stateMap2, state50, state51, state52, scope)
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
 * Works like quickFormScreenBuild but takes no LazyListScope and uses a different argument order.
 * text, plantContext and onSubmit come first, two maps and enabled precede state0, and data sits
 * between state2 and state3. Numbering starts at state0 here, so stateN in this function need not
 * refer to the same state as stateN in quickFormScreenBuild.
 */
fun quickFormScreenBuildFields(text: String, plantContext: QuickPlantContext?, onSubmit: (String, JSONObject) -> Unit, stateMap: SnapshotStateMap<*, *>, stateMap1: SnapshotStateMap<*, *>, enabled: Boolean, state0: MutableState<*>, state1: MutableState<*>, state2: MutableState<*>, data: QuickData, state3: MutableState<*>, state4: MutableState<*>, state5: MutableState<*>, state6: MutableState<*>, state7: MutableState<*>, state8: MutableState<*>, state9: MutableState<*>, state10: MutableState<*>, state11: MutableState<*>, state12: MutableState<*>, state13: MutableState<*>, state14: MutableState<*>, state15: MutableState<*>, state16: MutableState<*>, state17: MutableState<*>, state18: MutableState<*>, state19: MutableState<*>, state20: MutableState<*>, state21: MutableState<*>, state22: MutableState<*>, state23: MutableState<*>, state24: MutableState<*>, state25: MutableState<*>, state26: MutableState<*>, state27: MutableState<*>, state28: MutableState<*>, state29: MutableState<*>, state30: MutableState<*>, state31: MutableState<*>, state32: MutableState<*>, state33: MutableState<*>, state34: MutableState<*>, state35: MutableState<*>, state36: MutableState<*>, state37: MutableState<*>, state38: MutableState<*>, state39: MutableState<*>, state40: MutableState<*>, state41: MutableState<*>, state42: MutableState<*>, state43: MutableState<*>, state44: MutableState<*>, state45: MutableState<*>, state46: MutableState<*>, state47: MutableState<*>, state48: MutableState<*>, state49: MutableState<*>, stateMap2: SnapshotStateMap<*, *>, state50: MutableState<*>, state51: MutableState<*>, state52: MutableState<*>): Unit {
    // Forwards every argument in declaration order, so quickFormScreenItems258 must list its
    // parameters in this same sequence, with stateMap2 between state49 and state50.
    return quickFormScreenItems258(text, plantContext, onSubmit, stateMap, stateMap1, enabled, state0, state1, state2, data, state3, state4, state5, state6, state7, state8, state9, state10, state11, state12, state13, state14, state15, state16, state17, state18, state19, state20, state21, state22, state23, state24, state25, state26, state27, state28, state29, state30, state31, state32, state33, state34, state35, state36, state37, state38, state39, state40, state41, state42, state43, state44, state45, state46, state47, state48, state49, stateMap2, state50, state51, state52)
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
