/*
 * Renders the purchase-deals screen as a Compose UI: period preset chips with an optional custom
 * date range, summary totals, one card per purchase batch, a trip report with expense bars, and a
 * modal dialog for one deal's cost details and its profit partners. Every value shown is read from
 * AppUiState, and every change leaves through a callback (preset, date range, open or close
 * detail, save partners, refresh), so the screen itself keeps only text that is still being typed.
 * Partner edits always hand back the complete new list for the deal, never a single add or remove.
 * Money arrives as Long minor units and is turned into text only by egp.
 */
package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import pro.zaldetra.m1.data.DealDetail
import pro.zaldetra.m1.data.DealItem
import pro.zaldetra.m1.data.DealPartner
import pro.zaldetra.m1.data.DealsSummary
import pro.zaldetra.m1.data.TradeReport
import pro.zaldetra.m1.ui.AppUiState
import pro.zaldetra.m1.ui.theme.Amber500
import pro.zaldetra.m1.ui.theme.Emerald600
import pro.zaldetra.m1.ui.theme.Rose600
import pro.zaldetra.m1.ui.theme.CoolGray
import java.util.Locale
import kotlin.math.roundToLong

/**
 * شاشة صفقات الشراء: فلاتر الفترة (مع مدى مخصص)، الإجماليات، بطاقة لكل دفعة شراء،
 * وتقرير الرحلة مع تفصيل المصروفات، وحوار تفاصيل الصفقة وشركاء الربح.
 */
@Composable
fun DealsScreen(
    state: AppUiState,
    onSelectPreset: (String) -> Unit,
    onDateRangeChange: (String, String) -> Unit,
    onOpenDealDetail: (String) -> Unit,
    onCloseDealDetail: () -> Unit,
    onSavePartners: (String, List<DealPartner>) -> Unit,
    onRefresh: () -> Unit,
) {
    // The typed dates are keyed on the state's range. When the view model publishes a new
    // dealsFrom or dealsTo, the field resets to it. Otherwise the user's partial input survives
    // recomposition until Apply sends it. This is plain remember, so the text does not outlive the
    // composition.
    var fromInput by remember(state.dealsFrom) { mutableStateOf(state.dealsFrom) }
    var toInput by remember(state.dealsTo) { mutableStateOf(state.dealsTo) }

    // The Dialog below opens its own window, so its place inside this Box does not affect how the
    // list is laid out.
    Box(modifier = Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp),
            contentPadding = PaddingValues(top = 10.dp, bottom = 80.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { RefreshHeader(onRefresh) }
            item { PresetFilter(state, onSelectPreset) }
            // The two date fields appear only for the "custom" preset. Other presets hide them,
            // and the typed text stays in fromInput and toInput.
            if (state.dealsPreset == "custom") {
                item {
                    // The field callbacks only update local text. Nothing reaches the view model
                    // until the Apply button calls onDateRangeChange.
                    CustomDateRange(fromInput, toInput, { fromInput = it }, { toInput = it }, onDateRangeChange)
                }
            }
            // The loading spinner and the error banner are independent, so both can show at once,
            // for example during a retry after a failure.
            if (state.isLoadingDeals) item { LoadingIndicator() }
            if (state.dealsErrorMessage != null) item { ErrorBanner(state) }
            // الإجماليات.
            state.dealsSummary?.let { s -> item { DealsSummaryCard(s) } }

            // The empty-period message is suppressed while loading. A list that is still empty
            // during a fetch therefore shows only the spinner.
            if (state.deals.isEmpty() && !state.isLoadingDeals) item { EmptyDealsMessage() }
            // Deal ids are the lazy keys, so they must be unique within state.deals. Compose
            // rejects duplicate keys in one LazyColumn with an exception.
            items(state.deals, key = { it.id }) { deal ->
                DealCard(deal, onOpenDetail = { onOpenDealDetail(deal.id) })
            }
            // تقرير الرحلة + تفصيل المصروفات.
            val trade = state.tradeReport
            // The trip report, a header plus the expense card, is placed after all deal cards and
            // only when the state carries one.
            if (trade != null) {
                item { TradeReportHeader(trade) }
                item { ExpensesBreakdownCard(trade) }
            }
        }

        // حوار تفاصيل الصفقة + شركاء الربح.
        state.selectedDealDetail?.let { detail ->
            DealDetailDialog(
                detail = detail,
                successMsg = state.dealsSuccessMessage,
                onClose = onCloseDealDetail,
                onSavePartners = { partners -> onSavePartners(detail.deal.id, partners) },
            )
        }
    }
}

// خانة إجمالي صغيرة: عنوان + قيمة، بلون اختياري للقيمة.
@Composable
fun SummaryTile(title: String, value: String, modifier: Modifier = Modifier, color: Color? = null) {
    // A null color becomes Color.Unspecified, so the value text falls back to the style's or
    // content's default color instead of a fixed one.
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)),
    ) {
        Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(value, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold), color = color ?: Color.Unspecified)
        }
    }
}

// ===== بطاقة صفقة (دفعة شراء) =====

/**
 * بطاقة الدفعة: الأرقام الأساسية، والخطوة التالية المقترحة من [predictNextStep]، وزر التفاصيل.
 */
@Composable
fun DealCard(deal: DealItem, onOpenDetail: () -> Unit) {
    // The suggestion is recomputed only when a deal value that is not equal to the previous one
    // arrives, not on every recomposition of the card.
    val predictedNextStep = remember(deal) { predictNextStep(deal) }
    // Only "not_received" and "open" get their own badge. Any other status string, including
    // unknown ones, is shown as closed and sold, in green.
    val statusBadge: Pair<String, Color> = when (deal.status) {
        "not_received" -> "لم تُستلم" to CoolGray
        "open" -> "مفتوحة (مخزون)" to Amber500
        else -> "مقفولة (مباعة)" to Emerald600
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // ——— الرأس: الصنف + المورد + الحالة ———
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(deal.itemName, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
                    Text(
                        "${deal.poNumber} • ${deal.supplierName}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The extra badge appears only when kind is exactly "legacy". It sits before
                    // the status badge in the same row.
                    if (deal.kind == "legacy") {
                        androidx.compose.material3.Surface(
                            shape = RoundedCornerShape(6.dp),
                            color = Color(0xFF6366F1).copy(alpha = 0.15f),
                        ) {
                            Text(" دفعة قديمة " , modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp), style = MaterialTheme.typography.labelSmall.copy(color = Color(0xFF6B7280), fontSize = 9.sp, fontWeight = FontWeight.Bold))
                        }
                    }
                    androidx.compose.material3.Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = statusBadge.second.copy(alpha = 0.15f),
                    ) {
                        Text(statusBadge.first, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp), style = MaterialTheme.typography.labelSmall.copy(color = statusBadge.second, fontWeight = FontWeight.Bold))
                    }
                }
            }

            androidx.compose.material3.HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))

            // ——— حالة الدفعة (المشترى »» المباع »» المتبقي » الربح) ———
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text("اشتريت:", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // The quantities are interpolated as they arrive. A Double quantity of 20
                    // prints as "20.0", while money goes through egp, so 150000 minor shows as
                    // "1,500.00".
                    Text("${deal.receivedQty} بتكلفة ${egp(deal.totalCostMinor)} ج.م", style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold))
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text("اتباع:", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text("${deal.soldQty} بقيمة ${egp(deal.revenueMinor)} ج.م", style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold))
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text("متبقي:", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text("${deal.remainingQty} بقيمة ${egp(deal.remainingValueMinor)} ج.م", style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold))
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text("ربح الفترة:", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // A zero profit counts as non-negative and is drawn in green. Only values
                    // below zero turn rose.
                    val pColor = if (deal.profitMinor >= 0) Emerald600 else Rose600
                    Text("${egp(deal.profitMinor)} ج.م (${deal.marginPct}%)", style = MaterialTheme.typography.bodySmall.copy(color = pColor, fontWeight = FontWeight.Bold))
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text("المساهمة بالربح:", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text("${deal.contributionPct}% من الربح العام", style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold))
                }
            }

            // The site summary line appears only when at least one site holds stock. Each entry
            // reads "name (qty)" and entries are joined with " • ".
            if (deal.remainingBySite.isNotEmpty()) {
                val sitesStr = deal.remainingBySite.joinToString(" • ") { "${it.siteName} (${it.qty})" }
                Text("المتبقي في: $sitesStr", style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }

            // ——— الشريط الذكي للقرار (Agent Insight) ———
            androidx.compose.material3.Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                colors = CardDefaults.cardColors(containerColor = Amber500.copy(alpha = 0.12f)),
            ) {
                Row(modifier = Modifier.padding(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The icon is chosen by matching the exact title text that predictNextStep
                    // returns. Renaming a title there without changing it here drops that case to
                    // the chart icon. The invoice and start-selling titles already fall to that
                    // default.
                    Text(
                        text = when (predictedNextStep.title) {
                            "سجّل تكاليف النقل والتفريغ" -> "📤"
                            "تابع بيع المتبقي وحصّل المستحقات" -> "🛒"
                            "الصفقة اتقفلت: راجع الربح ووزّعه على الشركاء" -> "🏆"
                            "استلم الشحنة في المخزن" -> "📦"
                            else -> "📈"
                        },
                        fontSize = 18.sp
                    )
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.weight(1f)) {
                        Text(predictedNextStep.title, style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold, color = Amber500))
                        Text(predictedNextStep.description, style = MaterialTheme.typography.labelSmall.copy(color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp))
                    }
                }
            }

            // ——— زر التفاصيل ———
            Button(
                onClick = onOpenDetail,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
            ) { Text("عرض تكاليف الرحلة والمصروفات", fontSize = 12.sp, fontWeight = FontWeight.Bold) }
        }
    }
}

// ===== تفصيل مصروفات الرحلة =====

// بطاقة تفصيل المصروفات: شريط لكل بند بنسبة إلى أكبر بند.
@Composable
fun ExpensesBreakdownCard(trade: TradeReport) {
    // Each expense bar is scaled against the largest single expense rather than against the total,
    // so the biggest item always fills the full width.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // On an empty expense list maxOfOrNull gives null, and 1 is used instead.
            // coerceAtLeast also keeps a zero or all-negative maximum from becoming the divisor.
            val maxAmount = (trade.expenses.maxOfOrNull { it.amountMinor } ?: 1L).coerceAtLeast(1L)

            trade.expenses.forEach { exp ->
                val fraction = (exp.amountMinor.toFloat() / maxAmount.toFloat()).coerceIn(0.02f, 1f)
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        Text(exp.nameAr, style = MaterialTheme.typography.bodySmall)
                        Text("${egp(exp.amountMinor)} ج.م", style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold))
                    }
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(6.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(MaterialTheme.colorScheme.surfaceVariant),
                    ) {
                        // The inner box takes the fraction of the track's width, and the track's
                        // clip rounds both ends of the coloured fill.
                        Box(modifier = Modifier.fillMaxWidth(fraction).fillMaxHeight().background(Rose600))
                    }
                }
            }

            // عرض التكاليف المرحّلة من الصفقة على سبيل المعلومة (Landed Costs)
            if (trade.landedCostsByKind.isNotEmpty() || trade.sellingCostsByKind.isNotEmpty()) {
                // The divider and the cost lines below show only when at least one of the two
                // by-kind lists has entries. Each list then prints as a single joined line.
                androidx.compose.material3.HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
                if (trade.landedCostsByKind.isNotEmpty()) {
                    // Each entry reads as its mapped label followed by the amount through egp,
                    // with no currency suffix. Entries are joined with " • ".
                    val titles = trade.landedCostsByKind.joinToString(" • ") { k -> "${mapKindToArabic(k.kind)} ${egp(k.amountMinor)}" }
                    Text("تكاليف الشراء (Landed): $titles", style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.sp))
                }
                if (trade.sellingCostsByKind.isNotEmpty()) {
                    val titles = trade.sellingCostsByKind.joinToString(" • ") { k -> "${mapKindToArabic(k.kind)} ${egp(k.amountMinor)}" }
                    Text("تكاليف البيع: $titles", style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.sp))
                }
            }
        }
    }
}

/**
 * Known cost kinds map to a display label. "unloading" and "handling" share the same label, and
 * any unrecognised kind is shown as its raw key.
 */
private fun mapKindToArabic(kind: String): String = when (kind) {
    "loading" -> "تحميل"
    "freight" -> "نقل وشحن"
    "unloading" -> "تفريغ ومناولة"
    "customs" -> "جمارك ورسوم"
    "insurance" -> "تأمين"
    "handling" -> "تفريغ ومناولة"
    "commission" -> "عمولة"
    "packaging" -> "تعبئة"
    "delivery" -> "توصيل"
    else -> kind
}

// ===== حوار تفاصيل الصفقة + شركاء الربح =====

@Composable
fun DealDetailDialog(
    detail: DealDetail,
    successMsg: String?,
    onClose: () -> Unit,
    onSavePartners: (List<DealPartner>) -> Unit,
) {
    // The deal is read from the detail on each recomposition. Partner saves use detail.deal.id
    // through the wrapper that DealsScreen passes in.
    val deal = detail.deal

    // ——— حالة المحرر للشركاء (تُعرَّف هنا في جذر المكونات القابلة للاستدعاء) ———
    var pName by remember { mutableStateOf("") }
    // These editor fields use remember without a key, so they keep their text for as long as the
    // dialog stays in composition. They are cleared explicitly after a successful add.
    var pPct by remember { mutableStateOf("") }
    var pCapital by remember { mutableStateOf("") }
    // pKind is copied straight into DealPartner.kind. The chips below can only set "external" or
    // "user", and a partner card shows the admin badge only for "user".
    var pKind by remember { mutableStateOf("external") } // "external" | "user"

    // Back press and tapping outside call the same onClose as the close button.
    // A platform-width dialog never settles around its text fields under Robolectric (the tests'
    // host); the dialog's own width bounds apply instead.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // The sheet takes the full dialog width but 92% of the height, which leaves a margin above
        // and below the surface.
        Surface(
            modifier = Modifier.fillMaxWidth().fillMaxHeight(0.92f),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface,
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                // ——— شريط العنوان ———
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("تفاصيل الصفقة", style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
                    Button(onClick = onClose, contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp), shape = RoundedCornerShape(8.dp)) {
                        Text("إغلاق", fontSize = 11.sp)
                    }
                }

                androidx.compose.material3.HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))

                // ——— المحتوى: الصنف + المورد + الفترة ———
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    item {
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(deal.itemName, style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold))
                            Text("${deal.poNumber} • ${deal.supplierName}", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Text(deal.phaseAr, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f))
                        }
                    }

                    // ——— مؤشرات الكمية ———
                    item {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            DetailRow(label = "مُفوتر حتى الآن", value = "${deal.billedQty}", highlight = true)
                            // The unbilled row appears only for a positive quantity. It is
                            // emphasised only while the deal's status is still "not_received".
                            if (deal.unbilledQty > 0) DetailRow(label = "مُستلم غير مُفوتر", value = "${deal.unbilledQty}", highlight = deal.status == "not_received")
                            DetailRow(label = "مباع", value = "${deal.soldQtyLifetime}")
                            DetailRow(label = "متبقي في المحلات", value = "${deal.remainingQty}")
                        }
                    }

                    // ——— تفصيل المتبقية حسب المحلات/الشركات ———
                    if (deal.remainingBySite.isNotEmpty()) {
                        item {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f))
                                    .padding(12.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                Text("📍 المتبقي حسب المحلات والشركات", style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold))
                                deal.remainingBySite.forEach { site ->
                                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                        // A non-blank company name takes precedence over the site
                                        // name. A null or blank company falls back to siteName.
                                        val displayTitle = if (site.company?.isNotBlank() == true) "🏢 ${site.company}" else site.siteName
                                        Text(displayTitle, style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Medium))
                                        Text("${site.qty} وحدة", style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold), color = MaterialTheme.colorScheme.primary)
                                    }
                                }
                            }
                        }
                    }

                    // ——— ملخص مالي ———
                    item {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("💰 الملخص المالي", style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold))
                            DetailRow(label = "التكلفة الإجمالية", value = "${egp(deal.totalCostMinor)} ج.م")
                            
                            // A non-positive landed unit cost falls back to the plain average unit
                            // cost. For example, avgLandedUnitCostMinor 0 and avgCostPerUnitMinor
                            // 8000 show 80.00. The landed total on the next line falls back to
                            // totalCostMinor the same way.
                            val avgL = if (deal.avgLandedUnitCostMinor > 0L) deal.avgLandedUnitCostMinor else deal.avgCostPerUnitMinor
                            val landedTotalVal = if (deal.landedTotalCostMinor > 0L) deal.landedTotalCostMinor else deal.totalCostMinor
                            DetailRow(label = "تكلفة الوحدة المكللة (Landed Unit)", value = "${egp(avgL)} ج.م")
                            DetailRow(label = "تكلفة الشحنة المكللة", value = "${egp(landedTotalVal)} ج.م")

                            DetailRow(label = "الإيرادات المحققة", value = "${egp(deal.revenueMinor)} ج.م")
                            
                            // The server's landedProfitMinor is used when present. When it is
                            // null, profit is revenue minus lifetime sold quantity times the unit
                            // cost from above. For example, revenue 100000 and 10.0 sold at 8000
                            // give 20000. The Double result is truncated by toLong.
                            val profitVal = deal.landedProfitMinor ?: (deal.revenueMinor - (deal.soldQtyLifetime * avgL)).toLong()
                            // The margin is left at 0 when revenue is zero or negative, which
                            // avoids a division by zero. For 20000 over 100000 it is 20.0.
                            val marginVal = if (deal.revenueMinor > 0L) profitVal.toDouble() / deal.revenueMinor * 100.0 else 0.0
                            
                            // Locale.US fixes the decimal point for the percentage, so 20.0 prints
                            // as "20.0" whatever the device language.
                            DetailRow(label = "صافي الربح المكلل", value = "${egp(profitVal)} ج.م (${String.format(java.util.Locale.US, "%.1f", marginVal)}%)", highlight = true)

                            // ──── تنبيه اللوجستيات ────
                            if (!deal.logisticsNotice.isNullOrBlank()) {
                                Spacer(Modifier.height(2.dp))
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(Rose600.copy(alpha = 0.10f))
                                        .border(1.dp, Rose600.copy(alpha = 0.25f), RoundedCornerShape(8.dp))
                                        .padding(10.dp),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // Tone comes from the notice text itself. If it contains any
                                    // of the four listed words, the notice gets a check mark and
                                    // green text. Otherwise it gets a bulb and rose text, while
                                    // the box background stays rose either way.
                                    val isSafeClosed = deal.logisticsNotice.contains("آمنة", ignoreCase = true) ||
                                                       deal.logisticsNotice.contains("تسوية", ignoreCase = true) ||
                                                       deal.logisticsNotice.contains("مكتملة", ignoreCase = true) ||
                                                       deal.logisticsNotice.contains("مُغلقة", ignoreCase = true)

                                    if (isSafeClosed) {
                                        Text("✅", fontSize = 16.sp)
                                    } else {
                                        Text("💡", fontSize = 16.sp)
                                    }
                                    Text(
                                        deal.logisticsNotice,
                                        style = MaterialTheme.typography.labelSmall.copy(
                                            fontWeight = FontWeight.Bold,
                                            color = if (isSafeClosed) Emerald600 else Rose600
                                        ),
                                    )
                                }
                            }

                            // ──── عرض مؤثرات الخصومات (إن وجدت) ────
                            if (deal.soldDiscountGap > 0L || deal.discountImpactMinor > 0L) {
                                // The block opens when either figure is positive, and each row
                                // inside is shown only for its own positive value. Zero or
                                // negative amounts never appear here.
                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.1f))
                                        .padding(10.dp),
                                    verticalArrangement = Arrangement.spacedBy(4.dp),
                                ) {
                                    Text("⚠️ إحصائيات الفجوة والممارسات", style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold))
                                    if (deal.soldDiscountGap > 0L) {
                                        DetailRow(label = "الفجوة المالية (المسلّم الفعلي يقل عن المفوتر):", value = "${egp(deal.soldDiscountGap)} ج.م")
                                    }
                                    if (deal.discountImpactMinor > 0L) {
                                        DetailRow(label = "الأثر المالي لخصومات العروض/المبيعات:", value = "${egp(deal.discountImpactMinor)} ج.م")
                                    }
                                }
                            }

                            // ──── عرض تكاليف التشغيل والتجهيز للمحلات ────
                            if (deal.operationalReceivedSite?.isNotBlank() == true || deal.operationalReceivedCompany?.isNotBlank() == true || deal.operationalReceivedName?.isNotBlank() == true || deal.operationalReceivedAvg > 0L) {
                                // Whether this block opens depends only on site, company, name or
                                // a positive average. A quantity or protocol alone does not open
                                // it, though both are listed inside when the block is shown.
                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
                                        .padding(10.dp),
                                    verticalArrangement = Arrangement.spacedBy(4.dp),
                                ) {
                                    Text("📦 استلام تشغيلي بتكاليف خاصة بالمحل", style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold))
                                    if (!deal.operationalReceivedName.isNullOrBlank()) {
                                        DetailRow(label = "اسم الصنف التشغيلي:", value = deal.operationalReceivedName)
                                    }
                                    if (deal.operationalReceivedQty > 0.0) {
                                        DetailRow(label = "كمية التفويض الشرائي:", value = "${deal.operationalReceivedQty} وحدة")
                                    }
                                    if (!deal.operationalReceivedProtocol.isNullOrBlank()) {
                                        DetailRow(label = "رقم الإذن المرجعي:", value = deal.operationalReceivedProtocol)
                                    }
                                    if (!deal.operationalReceivedSite.isNullOrBlank()) {
                                        DetailRow(label = "المحل المستلم:", value = deal.operationalReceivedSite)
                                    }
                                    if (!deal.operationalReceivedCompany.isNullOrBlank()) {
                                        DetailRow(label = "الشركة الموردة:", value = deal.operationalReceivedCompany)
                                    }
                                    if (deal.operationalReceivedAvg > 0L) {
                                        DetailRow(label = "متوسط التكلفة + أجور النقل:", value = "${egp(deal.operationalReceivedAvg)} ج.م", highlight = true)
                                    }
                                }
                            }
                        }
                    }

                    // ——— شركاء الربح ———
                    item {
                        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            Text("👥 شركاء الربح", style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold))

                            // رسالة نجاح
                            if (successMsg != null) {
                                // The success message comes from the screen state as given and is
                                // shown above the add form. It is not cleared or timed out here.
                                Text(successMsg, style = MaterialTheme.typography.labelSmall.copy(color = Emerald600))
                            }

                            // نموذج إضافة شريك
                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(12.dp),
                                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)),
                            ) {
                                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                    Text("إضافة شريك جديد", style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold))

                                    // الإدخال إما بنسبة splitPercent أو برأس مال capital
                                    // Saveable, so scrolling this lazy item out of view keeps
                                    // the toggle in step with pName, pPct, pCapital and pKind,
                                    // which live at the dialog root.
                                    var useCapital by rememberSaveable { mutableStateOf(false) }

                                    // The name is trimmed only when the partner is built. A name
                                    // of spaces alone is rejected by the isBlank check in onClick.
                                    OutlinedTextField(
                                        value = pName, onValueChange = { pName = it },
                                        label = { Text("اسم الشريك") },
                                        singleLine = true, modifier = Modifier.fillMaxWidth(),
                                    )
                                    // نوع الشريك: خارجي أم مستخدم التطبيق
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    ) {
                                        Text("نوع الشريك:", style = MaterialTheme.typography.labelSmall)
                                        FilterTab("خارجي", pKind == "external") { pKind = "external" }
                                        FilterTab("مستخدم أدمن التطبيق", pKind == "user") { pKind = "user" }
                                    }
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    ) {
                                        FilterTab("نسبة %", !useCapital) { useCapital = false }
                                        FilterTab("رأس مال", useCapital) { useCapital = true }
                                    }

                                    // Only one of the two amount fields is shown at a time. The
                                    // hidden field keeps its text, and which one is read on add
                                    // depends solely on useCapital.
                                    if (!useCapital) {
                                        OutlinedTextField(
                                            value = pPct, onValueChange = { pPct = it },
                                            label = { Text("نسبة المشاركة %") },
                                            singleLine = true, modifier = Modifier.fillMaxWidth(),
                                        )
                                    } else {
                                        OutlinedTextField(
                                            value = pCapital, onValueChange = { pCapital = it },
                                            label = { Text("رأس المال (ج.م)") },
                                            singleLine = true, modifier = Modifier.fillMaxWidth(),
                                        )
                                    }

                                    Button(
                                        onClick = {
                                            if (pName.isBlank()) return@Button
                                            val newPartner = if (!useCapital) {
                                                // The percent must parse as a whole integer. Input
                                                // such as "12.5" or a value with spaces gives null,
                                                // and the click returns without saving or clearing
                                                // anything.
                                                val pct = pPct.toIntOrNull() ?: return@Button
                                                DealPartner(
                                                    id = java.util.UUID.randomUUID().toString(),
                                                    kind = pKind,
                                                    partnerName = pName.trim(),
                                                    splitPercent = pct,
                                                )
                                            } else {
                                                // رأس المال: نحسب النسبة التقريبية
                                                val capitalMinor = (pCapital.toDoubleOrNull()?.times(100))?.roundToLong() ?: return@Button
                                                // Pounds are converted to minor units by times 100,
                                                // then rounded. Example: "1500.5" becomes 150050.
                                                // The new capital is added to the capital already
                                                // held by current partners.
                                                val totalCap = detail.partners.sumOf { it.capitalMinor } + capitalMinor
                                                // Only the new partner's share is derived here,
                                                // truncated by toInt. For example, existing capital
                                                // 300000 plus a new 100000 gives 100000 / 400000 =
                                                // 25%. A zero total yields 0, which avoids a
                                                // division by zero.
                                                val pct = if (totalCap > 0) ((capitalMinor.toDouble() / totalCap) * 100).toInt() else 0
                                                // The partner stores both the derived percent and
                                                // its capital in minor units, and it gets a fresh
                                                // random UUID as its id.
                                                DealPartner(
                                                    id = java.util.UUID.randomUUID().toString(),
                                                    kind = pKind,
                                                    partnerName = pName.trim(),
                                                    splitPercent = pct,
                                                    capitalMinor = capitalMinor,
                                                )
                                            }
                                            onSavePartners(detail.partners + newPartner)
                                            pName = ""; pPct = ""; pCapital = ""; pKind = "external"; useCapital = false
                                        },
                                        modifier = Modifier.fillMaxWidth(),
                                        shape = RoundedCornerShape(8.dp),
                                    ) { Text("+ ينضم الشريك", fontSize = 12.sp) }
                                }
                            }

                            // قائمة الشركاء الحاليين
                            detail.partners.forEachIndexed { index, partner ->
                                val share = detail.shares.find { it.partnerId == partner.id }
                                // Deletion removes the card's index from detail.partners and sends
                                // the remaining list. This relies on the indices matching the
                                // order in which the list is drawn here.
                                Card(
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = RoundedCornerShape(12.dp),
                                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                                ) {
                                    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                                    Text(
                                                        partner.partnerName,
                                                        style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold),
                                                    )
                                                    if (partner.kind == "user") {
                                                        androidx.compose.material3.Surface(
                                                            shape = RoundedCornerShape(6.dp),
                                                            color = Amber500.copy(alpha = 0.15f)
                                                        ) {
                                                            Text(
                                                                "👤 مستخدم أدمن",
                                                                modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
                                                                style = MaterialTheme.typography.labelSmall.copy(color = Amber500, fontSize = 8.sp, fontWeight = FontWeight.Bold)
                                                            )
                                                        }
                                                    }
                                                }
                                                Text("${partner.splitPercent}%", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                            }
                                            Button(
                                                onClick = {
                                                    val newList = detail.partners.toMutableList()
                                                    newList.removeAt(index)
                                                    onSavePartners(newList)
                                                },
                                                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
                                                colors = ButtonDefaults.buttonColors(containerColor = Rose600.copy(alpha = 0.12f)),
                                                shape = RoundedCornerShape(6.dp),
                                            ) { Text("حذف", fontSize = 10.sp, color = Rose600) }
                                        }

                                        // Profit rows appear only when a share with this partner's
                                        // id exists in detail.shares. A newly added partner with
                                        // no computed share shows its name and percent only.
                                        if (share != null) {
                                            androidx.compose.material3.HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f))
                                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                                Column {
                                                    Text("📌 ربح مُحقق", style = MaterialTheme.typography.labelSmall.copy(color = MaterialTheme.colorScheme.onSurfaceVariant))
                                                    // Realized and projected profit each use a three-way
                                                    // color: green above zero, rose below zero, and the
                                                    // normal surface text color at exactly zero.
                                                    val pColor = when {
                                                        share.realizedMinor > 0 -> Emerald600
                                                        share.realizedMinor < 0 -> Rose600
                                                        else -> MaterialTheme.colorScheme.onSurface
                                                    }
                                                    Text("${egp(share.realizedMinor)} ج.م", style = MaterialTheme.typography.bodySmall.copy(color = pColor, fontWeight = FontWeight.Bold))
                                                }
                                                Column(horizontalAlignment = Alignment.End) {
                                                    Text("🔮 ربح متوقع", style = MaterialTheme.typography.labelSmall.copy(color = MaterialTheme.colorScheme.onSurfaceVariant))
                                                    val pColor = when {
                                                        share.projectedMinor > 0 -> Emerald600
                                                        share.projectedMinor < 0 -> Rose600
                                                        else -> MaterialTheme.colorScheme.onSurface
                                                    }
                                                    Text("${egp(share.projectedMinor)} ج.م", style = MaterialTheme.typography.bodySmall.copy(color = pColor, fontWeight = FontWeight.Bold))
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // The hint is shown below the form when the partner list is empty, in
                            // place of any partner cards.
                            if (detail.partners.isEmpty()) {
                                Text("لا يوجد شركاء بعد. أضف الشريك الأول أعلاه.", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * highlight raises the label from the muted variant color to onSurface and bolds the value. The
 * label and value sit at opposite ends of the row.
 */
@Composable
fun DetailRow(label: String, value: String, highlight: Boolean = false) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(
            label,
            style = MaterialTheme.typography.bodySmall,
            color = if (highlight) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            value,
            style = MaterialTheme.typography.bodySmall.copy(
                fontWeight = if (highlight) FontWeight.Bold else FontWeight.Normal,
            ),
        )
    }
}

/**
 * Converts minor units to a two-decimal string with US grouping and a US decimal point, and adds
 * no currency text. For example, 123456 becomes "1,234.56" and -5000 becomes "-50.00".
 */
fun egp(minor: Long): String {
    return String.format(Locale.US, "%,.2f", minor / 100.0)
}

/**
 * The checks run in a fixed order, and the first match wins. A received deal with zero landed and
 * selling costs is told to record costs even if it also has unbilled or unsold stock.
 */
fun predictNextStep(d: DealItem): NextStepInfo {
    if (d.status == "not_received") {
        return NextStepInfo(
            title = "استلم الشحنة في المخزن",
            description = "أمر الشراء معتمد لكن البضاعة لم تدخل المخزن بعد؛ لا تكلفة ولا مخزون قبل الاستلام."
        )
    } else if (d.landedCostMinor == 0L && d.sellingCostMinor == 0L) {
        // This step is reached only after receipt, when both cost totals are exactly zero. A
        // single nonzero landed or selling cost skips it.
        return NextStepInfo(
            title = "سجّل تكاليف النقل والتفريغ",
            description = "بدونها تظهر التكلفة أقل من الحقيقة والربح أعلى منها."
        )
    } else if (d.unbilledQty > 0.0) {
        // Quantities are Doubles and are interpolated directly, so 5 unbilled units read as "5.0"
        // in the description.
        return NextStepInfo(
            title = "أصدر فاتورة للكمية المسلّمة",
            description = "${d.unbilledQty} وحدة اتسلّمت ولم تتفوتر؛ الإيراد لا يظهر إلا بالفاتورة."
        )
    } else if (d.soldQtyLifetime == 0.0) {
        // Reached when costs exist, nothing is unbilled and nothing has ever sold. For example,
        // remainingQty 20.0 with avgCostPerUnitMinor 8000 reports 20.0 units at 80.00 each.
        return NextStepInfo(
            title = "حدد سعر البيع وابدأ البيع",
            description = "في المخزن ${d.remainingQty} وحدة بتكلفة ${egp(d.avgCostPerUnitMinor)} للوحدة."
        )
    } else if (d.remainingQty > 0.0) {
        // Covers deals that have sold something and still hold stock. It quotes the remaining
        // quantity and its value through egp.
        return NextStepInfo(
            title = "تابع بيع المتبقي وحصّل المستحقات",
            description = "متبقي ${d.remainingQty} وحدة قيمتها ${egp(d.remainingValueMinor)} ج.م."
        )
    } else {
        // This final branch is reached once remainingQty is zero or below after some lifetime
        // sales. It suggests reviewing and splitting the profit among the partners.
        return NextStepInfo(
            title = "الصفقة اتقفلت: راجع الربح ووزّعه على الشركاء",
            description = "كل الكمية اتباعت. راجع نصيب كل شريك."
        )
    }
}

/** The next step that [predictNextStep] suggests for a deal. */
data class NextStepInfo(val title: String, val description: String)

// The preset keys the view model turns into a date range; "custom" shows the date fields.
private val DEAL_PRESETS = listOf("all" to "كل الفترات", "month" to "هذا الشهر", "year" to "هذه السنة", "custom" to "مدى مخصص")

/**
 * A chip is selected when its key equals state.dealsPreset. Tapping it sends only the key, and the
 * date range is left to whatever handles onSelectPreset.
 */
@Composable
private fun PresetFilter(state: AppUiState, onSelectPreset: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        DEAL_PRESETS.forEach { (key, label) -> FilterTab(label, state.dealsPreset == key) { onSelectPreset(key) } }
    }
}

/**
 * This composable holds no state. The parent owns both texts, and Apply trims each before passing
 * it on, with no date parsing or checking here.
 */
@Composable
private fun CustomDateRange(
    from: String,
    to: String,
    onFrom: (String) -> Unit,
    onTo: (String) -> Unit,
    onApply: (String, String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(value = from, onValueChange = onFrom, label = { Text("من") }, singleLine = true, modifier = Modifier.weight(1f))
            OutlinedTextField(value = to, onValueChange = onTo, label = { Text("إلى") }, singleLine = true, modifier = Modifier.weight(1f))
        }
        Button(onClick = { onApply(from.trim(), to.trim()) }, shape = RoundedCornerShape(10.dp)) { Text("تطبيق المدى", fontSize = 12.sp) }
    }
}

@Composable
private fun LoadingIndicator() {
    Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
        androidx.compose.material3.CircularProgressIndicator()
    }
}

/**
 * orEmpty leaves an empty banner if this is ever called with no message. DealsScreen only adds it
 * when dealsErrorMessage is non-null.
 */
@Composable
private fun ErrorBanner(state: AppUiState) {
    Surface(shape = RoundedCornerShape(10.dp), color = Rose600.copy(alpha = 0.12f), modifier = Modifier.fillMaxWidth()) {
        Text(state.dealsErrorMessage.orEmpty(), color = Rose600, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(10.dp))
    }
}

/**
 * The tiles are laid out two by two with a full-width tile for the remaining stock value. Only the
 * profit tile is coloured, green at zero or above and rose below.
 */
@Composable
private fun DealsSummaryCard(s: DealsSummary) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SummaryTile("عدد الصفقات", "${s.dealsCount} (${s.openDealsCount} مفتوحة)", Modifier.weight(1f))
            SummaryTile("التكلفة", "${egp(s.totalCostMinor)} ج.م", Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SummaryTile("الإيراد", "${egp(s.revenueMinor)} ج.م", Modifier.weight(1f))
            SummaryTile("الربح", "${egp(s.profitMinor)} ج.م", Modifier.weight(1f), if (s.profitMinor >= 0) Emerald600 else Rose600)
        }
        SummaryTile("قيمة المخزون المتبقي", "${egp(s.remainingValueMinor)} ج.م", Modifier.fillMaxWidth())
    }
}

@Composable
private fun EmptyDealsMessage() {
    Text("لا توجد صفقات في هذه الفترة.", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * The title shows the report's own from and to dates rather than the screen's filter inputs. Net
 * trip profit is the one emphasised row.
 */
@Composable
private fun TradeReportHeader(trade: TradeReport) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("تقرير الرحلة ${trade.fromDate} ← ${trade.toDate}", style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
        DetailRow("الإيراد", "${egp(trade.revenueMinor)} ج.م")
        DetailRow("تكلفة البضاعة", "${egp(trade.costMinor)} ج.م")
        DetailRow("المصروفات", "${egp(trade.expensesTotalMinor)} ج.م")
        DetailRow("صافي ربح الرحلة", "${egp(trade.profitMinor)} ج.م", highlight = true)
    }
}

/**
 * A thin wrapper around FilterChip with small label text, shared by the preset row, the
 * partner-kind choice and the percent-or-capital toggle.
 */
@Composable
private fun FilterTab(label: String, selected: Boolean, onClick: () -> Unit) {
    androidx.compose.material3.FilterChip(selected = selected, onClick = onClick, label = { Text(label, fontSize = 11.sp) })
}
