package pro.zaldetra.m1

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Production orders, standards and quality, from the drawer as a plant user works them. */
@RunWith(RobolectricTestRunner::class)
class ProductionTest {
    private val standIn = StandInRule()
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(rule)

    private val store get() = standIn.server.store

    private fun open(username: String, drawerSubtitle: String, firstText: String) {
        rule.signIn(standIn, username)
        rule.onNodeWithContentDescription("القائمة").performClick()
        rule.onNodeWithText(drawerSubtitle).performScrollTo().performClick()
        // The closing drawer's scrim would take the next tap.
        rule.waitUntil(5_000) { !rule.isShown("عمليات المصنع والتشغيل") }
        rule.waitForText(firstText)
    }

    private fun openOrders(username: String = "plant") = open(username, "بدء وإغلاق الأوامر ومتابعة الخطوط", "PO-2026-001")

    @Test
    fun printOpensTheOrderDocument() {
        openOrders()
        rule.onAllNodesWithContentDescription("طباعة")[1].performClick()
        val app = shadowOf(rule.activity.application)
        // Idling runs the main looper, where the server's answer is delivered.
        rule.waitUntil(10_000) { rule.waitForIdle(); app.peekNextStartedActivity() != null }
        val url = app.nextStartedActivity.data.toString()
        assertTrue(url, url.startsWith(standIn.server.baseUrl + "/api/production/orders/po_2/document"))
    }

    @Test
    fun standardsShowOutputsAndCosts() {
        open("plant", "مواصفات المنتجات ومعدلات الاستهلاك", "STD-PYRO-01")
        assertTrue(rule.isShown("ناتج item_1: 45.0% (main) • صافي القيمة 16,000.00 ج.م/طن"))
        rule.waitForText("كهرباء 450.00 ج.م")
    }

    @Test
    fun releasePendingResult() {
        open("plant", "تسجيل نتائج الفحص والاعتماد النهائي", "po_3 • item_1")
        rule.onNodeWithText("اعتماد").performClick()
        rule.waitUntil(10_000) { !rule.isShown("بانتظار الاعتماد") }
        assertFalse(rule.isShown("اعتماد"))
        assertEquals("released", store.find("qualityResults", "qr_1")!!.getString("status"))
    }
}
