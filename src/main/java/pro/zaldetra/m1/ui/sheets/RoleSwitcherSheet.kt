/*
 * Lists the roles it is given as tappable cards. Each tap passes the role's code to onPick. This
 * composable changes no state itself, so the highlight moves only when the caller supplies a new
 * currentRole.
 */
package pro.zaldetra.m1.ui.sheets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pro.zaldetra.m1.data.DemoRole

/** The roles the server lets this user try; the current one is highlighted. */
@Composable
fun RoleSwitcherSheetContent(roles: List<DemoRole>, currentRole: String?, onPick: (String) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("تبديل الدور", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keyed by role code, so each role must appear only once in the list.
            items(roles, key = { it.role }) { r ->
                val current = r.role.equals(currentRole, ignoreCase = true)
                // Tapping the current role still calls onPick; nothing here filters it out.
                Card(
                    modifier = Modifier.fillMaxWidth().clickable { onPick(r.role) },
                    colors = if (current) CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
                    else CardDefaults.cardColors(),
                ) {
                    Column(Modifier.padding(12.dp)) {
                        Text(r.titleArabic, fontWeight = FontWeight.Bold)
                        // A blank description leaves only the bold title.
                        if (r.description.isNotBlank()) Text(r.description, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}
