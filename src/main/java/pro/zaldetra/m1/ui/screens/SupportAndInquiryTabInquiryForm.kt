/*
 * Renders an inquiry form as a Compose column: a single-choice list of inquiry types, a row of
 * priority chips, a multi-line details field, and a submit button with an inline confirmation.
 * Every form value lives in a MutableState supplied by the caller, so the caller owns the state
 * and this class only reads and writes it. Each write triggers recomposition of whatever reads
 * that state. Submitting checks the details, passes type, priority and details to onSubmitInquiry,
 * then clears the details and raises the flag that shows the confirmation.
 */
package pro.zaldetra.m1.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pro.zaldetra.m1.ui.theme.Amber500
import pro.zaldetra.m1.ui.theme.Emerald600

/**
 * Constructing the class does no UI work. Layout happens only when the instance is invoked inside
 * a composition.
 */
internal class SupportAndInquiryTabInquiryForm(
    private val inquiryTypes: List<String>,
    private val context: Context,
    private val onSubmitInquiry: (String, String, String) -> Unit,
    private val selectedType: MutableState<String>,
    private val priorities: List<String>,
    private val selectedPriority: MutableState<String>,
    private val notesText: MutableState<String>,
    private val isSubmitted: MutableState<Boolean>
) {
    /**
     * Called like a function from a composable, for example form(this) inside a Column. The whole
     * layout is rebuilt from the current state values on each recomposition.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Text(
                "\u0625\u0631\u0633\u0627\u0644 \u0627\u0633\u062a\u0641\u0633\u0627\u0631 \u0623\u0648 \u0637\u0644\u0628 \u0645\u0633\u0627\u0639\u062f\u0629 \u062a\u0634\u063a\u064a\u0644\u064a\u0629",
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
            )
            Text(
                "\u0633\u064a\u062a\u0645 \u062a\u0633\u062c\u064a\u0644 \u062a\u0630\u0643\u0631\u0629 \u0631\u0633\u0645\u064a\u0629 \u0648\u0625\u0634\u0639\u0627\u0631 \u0627\u0644\u0645\u0633\u0624\u0648\u0644 \u0641\u0648\u0631\u0627\u064b",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(modifier = Modifier.height(14.dp))
            Text(
                "\u0646\u0648\u0639 \u0627\u0644\u0627\u0633\u062a\u0641\u0633\u0627\u0631 / \u0627\u0644\u0645\u0634\u0643\u0644\u0629:",
                style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold)
            )
            Spacer(modifier = Modifier.height(6.dp))
            // Selection works by string equality. If selectedType holds a value not in
            // inquiryTypes, no radio button appears checked, yet that value is still what gets
            // submitted. Two equal entries would both show as selected.
            inquiryTypes.forEach { type ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { selectedType.value = type }
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The row's clickable and the radio's own onClick write the same value, so
                    // tapping either the label area or the button selects the type.
                    RadioButton(
                        selected = selectedType.value == type,
                        onClick = { selectedType.value = type }
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(type, style = MaterialTheme.typography.bodySmall)
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                "\u0645\u0633\u062a\u0648\u0649 \u0627\u0644\u0623\u0648\u0644\u0648\u064a\u0629:",
                style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold)
            )
            Spacer(modifier = Modifier.height(6.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The chip whose text equals selectedPriority.value is highlighted. Tapping a chip
                // replaces the value and never toggles it off.
                priorities.forEach { priority ->
                    FilterChip(
                        selected = selectedPriority.value == priority,
                        onClick = { selectedPriority.value = priority },
                        label = { Text(priority) }
                    )
                }
            }
            Spacer(modifier = Modifier.height(14.dp))
            // Every keystroke goes straight into notesText, so the caller's state always matches
            // the field. The field starts three lines tall and grows to at most five.
            OutlinedTextField(
                value = notesText.value,
                onValueChange = { notesText.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("تفاصيل الاستفسار") },
                placeholder = { Text("اكتب تفاصيل الاستفسار هنا") },
                singleLine = false,
                maxLines = 5,
                minLines = 3,
                shape = RoundedCornerShape(12.dp)
            )
            Spacer(modifier = Modifier.height(14.dp))
            Button(
                onClick = {
                    // Details are required; on success the form is cleared and the confirmation shown
                    if (notesText.value.isBlank()) {
                        // isBlank also rejects whitespace-only input such as "   ". In that case
                        // the toast appears and nothing is sent or cleared.
                        Toast.makeText(
                            context,
                            "\u064a\u0631\u062c\u0649 \u0643\u062a\u0627\u0628\u0629 \u062a\u0641\u0627\u0635\u064a\u0644 \u0627\u0644\u0627\u0633\u062a\u0641\u0633\u0627\u0631 \u0623\u0648\u0644\u0627\u064b",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        // The callback receives the details before they are cleared on the next
                        // line, so swapping the two steps would submit an empty string. Type and
                        // priority are passed as they stand and are not reset afterwards.
                        onSubmitInquiry(selectedType.value, selectedPriority.value, notesText.value)
                        notesText.value = ""
                        // This class only ever sets the flag to true. The confirmation therefore
                        // stays visible through later edits and submissions unless the caller
                        // resets it.
                        isSubmitted.value = true
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Amber500)
            ) {
                Text("إرسال الطلب")
            }
            // The spacer sits inside the condition, so the gap below the button appears only
            // together with the confirmation.
            if (isSubmitted.value) {
                Spacer(modifier = Modifier.height(10.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = Emerald600.copy(alpha = 0.15f)
                ) {
                    Text(
                        "تم إرسال الطلب بنجاح",
                        modifier = Modifier.padding(12.dp),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}
