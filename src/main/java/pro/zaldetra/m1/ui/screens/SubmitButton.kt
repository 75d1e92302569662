/*
 * Renders a button that reads the shared form states on click, turns them into the submit
 * callback's arguments, then closes the create dialog and clears part of the form. The field items
 * write into the same MutableState objects, so the button always submits whatever text was last
 * entered.
 */
package pro.zaldetra.m1.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import pro.zaldetra.m1.ui.theme.Emerald600

internal class SubmitButton(
    private val onSubmitEvent: (siteId: String, kind: String, title: String, severity: String, description: String?, readingParameter: String?, readingValue: Double?, readingUnit: String?, recommendedActions: String?) -> Unit,
    private val readingValueInput: MutableState<String>,
    private val kindInput: MutableState<String>,
    private val titleInput: MutableState<String>,
    private val severityInput: MutableState<String>,
    private val descInput: MutableState<String>,
    private val readingParamInput: MutableState<String>,
    private val actionsInput: MutableState<String>,
    private val showCreateDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
            Button(
                onClick = {
                    onSubmitEvent(
                        "site-renewable",
                        kindInput.value,
                        titleInput.value,
                        severityInput.value,
                        descInput.value.ifBlank { null },
                        readingParamInput.value.ifBlank { null },
                        readingValueInput.value.toDoubleOrNull(),
                        null,
                        actionsInput.value.ifBlank { null },
                    )
                    showCreateDialog.value = false
                    titleInput.value = ""
                    descInput.value = ""
                },
                colors = ButtonDefaults.buttonColors(
                    containerColor = Emerald600
                )
            ) { Text("تسجيل الواقعة") }
    }
}
