/*
 * Runs production orders, standards and quality results from the drawer as the owner, operator and
 * plant users. Tests start, close, advance and hand over orders and record and release quality
 * results, checking the screen and the standIn server's store. Some tests edit the store before
 * opening a screen so that it loads in a chosen stage. typeText sets field text through the
 * SetText semantics action, so no field takes focus and the cursor never blinks. This lets waits
 * for idle finish under Robolectric.
 */
package pro.zaldetra.m1

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Sets a field's text through its semantics action without focusing it: a focused field in a
 * dialog window keeps its cursor blinking, and Compose under Robolectric never gets idle then.
 */
internal fun SemanticsNodeInteraction.typeText(text: String) =
    performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }


/** Production orders, standards and quality, from the drawer as a plant user works them. */
@RunWith(RobolectricTestRunner::class)
class ProductionTest {
    private val standIn = StandInRule()
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(rule)

    private val store get() = standIn.server.store

    private fun open(username: String, drawerSubtitle: String, firstText: String) =
        rule.openFromDrawer(standIn, username, drawerSubtitle, firstText)

    /**
     * Needs the field's text to equal the label exactly.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    /**
     * The plant user is the default, and tests that need another role pass its username.
     */
    private fun openOrders(username: String = "plant") = open(username, "بدء وإغلاق الأوامر ومتابعة الخطوط", "PO-2026-001")

    @Test
    fun startOrderWithItsInputKg() {
        openOrders("owner")
        rule.onNodeWithText("بدء").performClick()
        // The typed weight is stored as po_1's inputKg, and the order moves to in_progress.
        field("وزن المدخلات الفعلي (كجم)").typeText("9500")
        rule.onNodeWithText("بدء التشغيل").performClick()
        rule.waitForText("9500 كجم")
        val po = store.find("productionOrders", "po_1")!!
        assertEquals("in_progress", po.getString("status"))
        assertEquals(9500, po.getInt("inputKg"))
        // The item_4 stock row at site_1 is read straight from the store after the start.
        assertEquals(55500.0, store.stockRow("site_1", "item_4").getDouble("qty"), 0.0)
    }

    @Test
    fun startWithEmptyInputIsSentAsZeroAndRefused() {
        openOrders()
        rule.onNodeWithText("بدء").performClick()
        // Empty text leaves no weight, the refusal comes back as a toast, and po_1 stays planned.
        field("وزن المدخلات الفعلي (كجم)").typeText("")
        rule.onNodeWithText("بدء التشغيل").performClick()
        rule.waitForToast("وزن المدخلات يجب أن يكون أكبر من صفر")
        assertEquals("planned", store.find("productionOrders", "po_1")!!.getString("status"))
    }

    @Test
    fun closeOrderBooksTheMainOutputAndGetsLossAndCost() {
        openOrders("operator")
        // A single close button is expected, the one for the running order po_2.
        rule.onNodeWithText("إغلاق").performClick()
        field("وزن الناتج الرئيسي (كجم)").typeText("3600")
        rule.onNodeWithText("تأكيد الإغلاق").performClick()
        // 7360 = 3600 + 2800 + 960, so the loss is 8000 − 7360 = 640, which is 8.0% of 8000.
        rule.waitForText("7360 كجم")
        assertTrue(rule.isShown("8.0%"))
        rule.waitForText("التكلفة الإجمالية: 20,000.00 ج.م")
        val po = store.find("productionOrders", "po_2")!!
        assertEquals("completed", po.getString("status"))
        // The weighed oil is kept; carbon and steel follow the standard's yields on 8000 kg.
        val outs = po.getJSONArray("outputs")
        // 2800 and 960 are 35% and 12% of 8000, while 3600 is the weighed oil.
        assertEquals(listOf("item_1" to 3600, "item_2" to 2800, "item_3" to 960),
            (0 until outs.length()).map { outs.getJSONObject(it).let { o -> o.getString("itemId") to o.getInt("qtyKg") } })
        assertEquals(640, po.getInt("lossKg"))
        // The 20,000.00 shown is stored as 2,000,000 minor units.
        assertEquals(2_000_000L, po.getLong("totalCostMinor"))
    }

    @Test
    fun advanceStageWithHseAndReadings() {
        // The store is edited before opening, so the list loads po_2 at the loading stage.
        store.find("productionOrders", "po_2")!!.put("currentStage", "loading")
        openOrders("operator")
        rule.onNodeWithText("المرحلة: loading").performClick()
        // The HSE check is the only toggleable node in the dialog.
        rule.onNode(isToggleable()).performClick()
        field("حرارة الغاز (°C)").typeText("120")
        // 3 bar is stored as 0.3 MPa, because 1 bar is 0.1 MPa.
        field("الضغط (بار)").typeText("3")
        rule.onNodeWithText("نقل المرحلة").performClick()
        rule.waitForText("المرحلة: preheat")
        val po = store.find("productionOrders", "po_2")!!
        assertTrue(po.getJSONArray("stageLog").getJSONObject(0).getBoolean("hseAcknowledged"))
        // The gas temperature typed in the dialog lands as rx_1's latest reactorTempC.
        val reading = store.find("reactors", "rx_1")!!.getJSONObject("latestReading")
        assertEquals(120.0, reading.getDouble("reactorTempC"), 0.0)
        assertEquals(0.3, reading.getDouble("pressure1Mpa"), 1e-9)
    }

    @Test
    fun preheatWithoutHseCheckIsRefused() {
        store.find("productionOrders", "po_2")!!.put("currentStage", "loading")
        openOrders()
        // The check is left as it opens, unticked.
        rule.onNodeWithText("المرحلة: loading").performClick()
        rule.onNodeWithText("نقل المرحلة").performClick()
        rule.waitForToast("يلزم تأكيد فحص السلامة HSE")
        // A refused move leaves the stored stage at loading.
        assertEquals("loading", store.find("productionOrders", "po_2")!!.getString("currentStage"))
    }

    @Test
    fun recordShiftHandover() {
        openOrders("operator")
        // Readings typed for an earlier stage change are not sent again with the handover.
        rule.onNodeWithText("المرحلة: preheat").performClick()
        field("حرارة الغاز (°C)").typeText("210")
        rule.onNodeWithText("نقل المرحلة").performClick()
        rule.waitForText("المرحلة: pyrolysis")
        rule.onNodeWithText("تسليم").performClick()
        field("ملاحظات التسليم").typeText("الضغط مستقر والمكثف يعمل")
        rule.onNodeWithText("تسجيل التسليم").performClick()
        rule.waitForToast("تم تسجيل تسليم الوردية")
        val h = store.records("shiftHandovers").single()
        assertEquals("po_2", h.getString("orderId"))
        assertEquals("الضغط مستقر والمكثف يعمل", h.getString("notes"))
        // gasTempC is null, so the 210 from the stage move did not carry over.
        assertTrue(h.isNull("gasTempC"))
    }

    @Test
    fun printOpensTheOrderDocument() {
        openOrders()
        // Index 1 picks the second order's print button, po_2.
        rule.onAllNodesWithContentDescription("طباعة")[1].performClick()
        val app = shadowOf(rule.activity.application)
        // Idling runs the main looper, where the server's answer is delivered.
        rule.waitUntil(10_000) { rule.waitForIdle(); app.peekNextStartedActivity() != null }
        val url = app.nextStartedActivity.data.toString()
        // The URL is the failure message, so a wrong target shows in the report.
        assertTrue(url, url.startsWith(standIn.server.baseUrl + "/api/production/orders/po_2/document"))
    }

    @Test
    fun standardsShowOutputsAndCosts() {
        open("plant", "مواصفات المنتجات ومعدلات الاستهلاك", "STD-PYRO-01")
        // The main output item_1 at 45.0% matches the share that closing an order keeps for the
        // weighed oil.
        assertTrue(rule.isShown("ناتج item_1: 45.0% (main) • صافي القيمة 16,000.00 ج.م/طن"))
        rule.waitForText("كهرباء 450.00 ج.م")
    }

    @Test
    fun recordQualityResultForAnOrderOutput() {
        open("operator", "تسجيل نتائج الفحص والاعتماد النهائي", "po_3 • item_1")
        rule.onNodeWithText("تسجيل نتيجة").performClick()
        field("الكثافة (كجم/لتر)").typeText("0.9")
        field("نقطة الوميض (°C)").typeText("70")
        field("الكبريت (%)").typeText("1.0")
        rule.onNodeWithText("حفظ النتيجة").performClick()
        // The stored flash point appears on the result card.
        rule.waitForText("flashPoint: 70.0")
        val r = store.records("qualityResults").last()
        assertEquals("po_3", r.getString("orderId"))
        assertEquals("pending", r.getString("status"))
        assertEquals(0.9, r.getJSONObject("values").getDouble("density"), 0.0)
    }

    @Test
    fun releasePendingResult() {
        // The plant user releases the seeded pending result qr_1.
        open("plant", "تسجيل نتائج الفحص والاعتماد النهائي", "po_3 • item_1")
        rule.onNodeWithText("اعتماد").performClick()
        rule.waitUntil(10_000) { !rule.isShown("بانتظار الاعتماد") }
        // With the result released, its approve button is no longer shown.
        assertFalse(rule.isShown("اعتماد"))
        assertEquals("released", store.find("qualityResults", "qr_1")!!.getString("status"))
    }
}
