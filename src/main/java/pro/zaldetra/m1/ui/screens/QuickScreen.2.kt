/*
 * Chooses what the quick-action tab shows from the app state: a spinner until quick data arrives,
 * a notice when the path is disabled, or one of three views. A remembered string drives
 * navigation. Empty means home, "completion" means the completion list, and any other value is the
 * key of a form. QuickHome lists the cards built by labels(), drops those forOperator rejects, and
 * reports a tap by setting that string to the card's key. Going back resets the string to empty,
 * then calls onClearResult and onRefresh in that order.
 */
package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import pro.zaldetra.m1.data.QuickData
import pro.zaldetra.m1.ui.AppUiState

// Entry composable that picks the screen to draw from the quick-action state:
// a loading indicator, a disabled notice, or the home, completion or form view.
@Composable
fun QuickScreen(
    state: AppUiState,
    running: Boolean,
    onRun: (name: String, payload: JSONObject) -> Unit,
    onAction: (action: String, row: JSONObject, value: String) -> Unit,
    onClearResult: () -> Unit,
    onOpenWebsitePhoto: () -> Unit,
    onRefresh: () -> Unit,
) {
    val qd = state.quickData
    // This is called before the early returns, so the chosen screen is kept while the loading or
    // disabled branches show. Because it uses remember and not rememberSaveable, it resets to home
    // when the activity is recreated.
    var screen by remember { mutableStateOf("") }
    // قبل وصول البيانات يُعرض مؤشر تحميل
    if (qd == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        return
    }
    // إن ترك المستخدم المسار داخل الإعدادات (enabled صار false) لا نعرض أزرار قديمة
    if (!qd.enabled) {
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("المسار السريع غير مفعّل", fontSize = 18.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(8.dp))
            Text("لا توجد عمليات سريعة لوظيفتك في هذه الشركة. في شركة التجارة يفعّله المالك من الإعدادات: «شركة يديرها شخص واحد».",
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        return
    }
    // الرجوع من فورم/قائمة يعني دائماً الرئيسية، ويمسح نتيجة عملية سابقة
    val onBack = remember(onClearResult, onRefresh) { { screen = ""; onClearResult(); onRefresh() } }
    when (screen) {
        "" -> QuickHome(qd, { screen = it }, onOpenWebsitePhoto)
        "completion" -> CompletionList(qd, running, onAction, onBack)
        else -> QuickFormScreen(screen, qd, state, onRun, onBack)
    }
}

// -------- رئيسية المسار السريع — شكل هوية المشروع (القسم «عمليات سريعة») --------
// مربعات رمزية بحد لوني خفيف + اسم واضح + وصف — بلا صور ولا سهم.

private class QA(val key: String, val icon: String, val label: String, val sub: String, val color: String)

/**
 * The list order is the order the cards appear in. Most labels come from QuickData titles, but the
 * customer_payment label is fixed text. The list is rebuilt on every call.
 */
private fun labels(qd: QuickData) = listOf(
    QA("purchase_invoice", "towing", qd.purchaseInvoiceTitle, "شراء مخزون / أصول وإثبات المورد", "900000"),
    QA("sale_invoice", "bolt", qd.saleInvoiceTitle, "بيع منتج أو مصروف / تحصيل فوري", "0044A8"),
    QA("payment_out", "sendmoney", qd.paymentOutTitle, "دفعة مالك أو مورد", "C62828"),
    QA("payment_in", "receivemoney", qd.paymentInTitle, "تحصيل دفعة من عقار", "1565C0"),
    QA("office_transfer", "swap", qd.transferTitle, "تحويل بين الحسابات / البنوك", "EF6C00"),
    QA("customer_payment", "construction", "دفعة من مستأجر", "مبلغ واحد — يوزّعه التطبيق أو تراجعه يدوياً", "EF6C00"),
    QA("expense", "wallet", qd.expenseTitle, "رواتب، مواصلات، ضيافة، مكتبيات", "F59E0B"),
    QA("completion", "doneall", qd.completionTitle, "إقفال يوم / شهر / سنة", "2E7D32"),
)

@Composable
private fun QuickHome(qd: QuickData, onPick: (String) -> Unit, onOpenWebsitePhoto: () -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("عمليات سريعة", fontSize = 11.sp, color = Muted, modifier = Modifier.padding(horizontal = 4.dp))
        labels(qd).forEach { qa ->
            if (!qd.forOperator(qa.key)) return@forEach   // الموظف/الإداري لا يرى أزراراً لا يملك صلاحياتها
            // Only these three keys can carry a badge. The others get "", which is blank, so no
            // badge line is drawn for them.
            val badge = when (qa.key) {
                "purchase_invoice" -> qd.purchaseInvoiceBadge
                "sale_invoice" -> qd.saleInvoiceBadge
                "expense" -> qd.expenseBadge
                else -> ""
            }
            Column(
                Modifier.fillMaxWidth().card(20, shadow = true).clickable { onPick(qa.key) }
                    .padding(horizontal = 12.dp, vertical = 11.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // مربع رمزي بحد لوني خفيف (بلا صورة، بلا سهم)
                    Box(
                        Modifier.size(40.dp).clip(RoundedCornerShape(11.dp)).border(1.5.dp, Color(android.graphics.Color.parseColor("#${qa.color}").toLong() or 0xFF000000L), RoundedCornerShape(11.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The icon is tinted with the same colour as the border, so each card's
                        // frame and symbol match.
                        extIcon(qa.icon, tint = Color(android.graphics.Color.parseColor("#${qa.color}").toLong() or 0xFF000000L), size = 17.dp)
                    }
                    Spacer(Modifier.width(11.dp))
                    // weight(1f) gives this column all the row width left after the 40dp box and
                    // the 11dp spacer.
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(qa.label, fontSize = 13.sp, fontWeight = FontWeight.Bold, color = DarkBlue)
                        Spacer(Modifier.height(1.dp))
                        Text(qa.sub, fontSize = 10.sp, color = Muted)
                    }
                }
                // The badge sits under the icon row, centred by the card column, and takes space
                // only when the text is not blank.
                if (badge.isNotBlank()) Text(badge, fontSize = 10.sp, color = Orange, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 2.dp))
            }
        }
    }
}
