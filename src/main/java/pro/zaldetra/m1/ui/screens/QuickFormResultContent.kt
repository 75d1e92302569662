package pro.zaldetra.m1.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.zaldetra.m1.data.QuickResult

/**
 * Renders the title, then docs, alerts and pending notices in that order; onBack is only invoked
 * by the second button.
 */
@Composable
internal fun QuickFormResultContent(
    result: QuickResult,
    context: Context,
    onBack: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = result.title,
            fontWeight = FontWeight.Black,
            fontSize = 16.sp,
            color = Color(0xFF065F46),
        )
        for (d in result.docs) {
            Text(
                text = "• " + d,
                fontWeight = FontWeight.Bold,
                color = Color(0xFF064E3B),
            )
        }
        for (a in result.alerts) {
            Text(text = "🔔 " + a, color = Color(0xFF92400E))
        }
        for (p in result.pending) {
            Text(text = "⚠ " + p, color = Color(0xFF92400E))
        }
        // Both buttons take weight 1f so they split the width equally; top alignment keeps them
        // level if one label wraps taller.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Shares the title and docs only; alerts and pending are left out. Title "T" with docs
            // ["a","b"] gives "T\n• a\n• b\nنظام صفقة"; empty docs leave a blank line before the
            // footer.
            OutlinedButton(
                onClick = {
                    val text =
                        result.title + "\n" +
                            result.docs.joinToString("\n") { "• " + it } +
                            "\nنظام صفقة"
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.setType("text/plain")
                    intent.putExtra(Intent.EXTRA_TEXT, text)
                    context.startActivity(Intent.createChooser(intent, "مشاركة المستند"))
                },
                modifier =
                    Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp),
            ) { Text("مشاركة المستند") }
            Button(
                onClick = onBack,
                modifier =
                    Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp),
            ) { Text("إصدار مستند جديد") }
        }
    }
}
