/*
 * Shows the support inquiry form in a scrolling column. The screen keeps the chosen type,
 * priority, notes and submitted flag as remembered state, and the form reads and writes that
 * state.
 */
package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

private val inquiryTypes = listOf(
    "مشكلة في التطبيق",
    "استفسار عن الدورة المستندية",
    "طلب صلاحية أو حساب",
    "عطل تشغيلي في الموقع",
)

private val priorities = listOf("عادية", "عاجلة", "حرجة")

/** Help and support: the inquiry form, whose choices and notes this screen keeps. */
@Composable
fun HelpScreen(onSubmitInquiry: (String, String, String) -> Unit) {
    val context = LocalContext.current
    // Both pickers start on their list's first entry, so neither list may be empty, because
    // first() throws on an empty list.
    val selectedType = remember { mutableStateOf(inquiryTypes.first()) }
    val selectedPriority = remember { mutableStateOf(priorities.first()) }
    val notesText = remember { mutableStateOf("") }
    val isSubmitted = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // The call returns a function that then runs with this Column's scope, so the form's
        // content lands inside the scrolling column.
        SupportAndInquiryTabInquiryForm(
            inquiryTypes, context, onSubmitInquiry, selectedType, priorities, selectedPriority, notesText, isSubmitted,
        )(this)
    }
}
