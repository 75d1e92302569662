/*
 * Renders a party picker. A query field filters the caller's parties into at most eight tappable
 * rows, and tapping a row reports a key upward through onIdChange while the caller keeps the
 * selection in selectedId. When onCreateParty is given, a button opens a dialog whose confirm
 * hands a new QuickParty to that callback and then selects it by name. Typing and dialog state
 * stay local, so the caller only sees finished selections and created parties.
 */
package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.zaldetra.m1.data.QuickParty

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
            color = if (selected) Color(0xFF059669) else MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, if (selected) Color(0xFF059669) else MaterialTheme.colorScheme.outlineVariant),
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
