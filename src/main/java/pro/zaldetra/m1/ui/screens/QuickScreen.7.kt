/*
 * Wraps reads and writes of Compose MutableState holders in private one-line functions, each
 * taking the holder as a parameter instead of capturing it. Text holders are only read here, while
 * the Boolean holders have matching read and write pairs. No function keeps state of its own:
 * every call goes straight to the holder passed in, so the caller decides which holder each one
 * touches and in what order.
 */
package pro.zaldetra.m1.ui.screens

import androidx.compose.runtime.MutableState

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
