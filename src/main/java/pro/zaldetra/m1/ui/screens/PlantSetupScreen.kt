/*
 * Shows the plant setup data held in AppUiState as a lazy list: a refresh header, a title, an
 * optional error line, then a progress summary and one card per step. The screen keeps no state of
 * its own. It only reads state.plantSetup and state.plantSetupError, and hands onRefresh to
 * RefreshHeader.
 */
package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pro.zaldetra.m1.ui.AppUiState
import pro.zaldetra.m1.ui.theme.Amber500
import pro.zaldetra.m1.ui.theme.Emerald600

/** The plant's readiness checklist as the server reports it. */
@Composable
fun PlantSetupScreen(state: AppUiState, onRefresh: () -> Unit) {
    val setup = state.plantSetup
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = 12.dp, bottom = 80.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { RefreshHeader(onRefresh) }
        item { Text("تجهيز المصنع والمرافق", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge) }
        // The error line is added whenever plantSetupError is set, independent of setup, so an
        // error and the last loaded setup can both appear at once.
        state.plantSetupError?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
        // While setup is null, the list ends after the title and any error line, with no
        // placeholder.
        if (setup != null) {
            item {
                Text("نسبة الإنجاز ${setup.progressPct}%", fontWeight = FontWeight.Bold)
                // The indicator takes a fraction, so progressPct is divided by 100f: 45 becomes
                // 0.45.
                LinearProgressIndicator(progress = { setup.progressPct / 100f }, modifier = Modifier.fillMaxWidth())
                Text(
                    if (setup.ready) "المصنع جاهز للتشغيل" else "المصنع غير جاهز بعد",
                    color = if (setup.ready) Emerald600 else Amber500,
                )
            }
            // Step keys come from step.key and must be unique within the list, because LazyColumn
            // refuses a repeated key.
            items(setup.steps, key = { it.key }) { step ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        // A done step is prefixed with a check mark and an open step with a hollow
                        // circle.
                        Text((if (step.done) "✓ " else "○ ") + step.titleAr, fontWeight = FontWeight.SemiBold)
                        // isNotBlank also skips a detail made only of whitespace, not just an
                        // empty one.
                        if (step.detail.isNotBlank()) Text(step.detail, style = MaterialTheme.typography.bodySmall)
                        Text(if (step.required) "خطوة مطلوبة" else "اختيارية", style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
    }
}
