/*
 * Opens plant screens from the drawer as different users: setup readiness for owner, the control
 * room for operator, and tanks and packs for plant. Each test checks the rendered values and,
 * where it writes, the records in the standIn server's store. Text is set with typeText, so no
 * field takes focus. Printing is checked through the activity the app starts and the print count
 * stored for the pack.
 */
package pro.zaldetra.m1

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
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

/** Plant setup, the control room, tanks and packs, from the drawer as a plant user works them. */
@RunWith(RobolectricTestRunner::class)
class PlantOpsTest {
    private val standIn = StandInRule()
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(rule)

    /**
     * The getter reads the store afresh on each use.
     */
    private val store get() = standIn.server.store

    private fun open(username: String, drawerSubtitle: String, firstText: String) =
        rule.openFromDrawer(standIn, username, drawerSubtitle, firstText)

    private fun openTanks() = open("plant", "قياس الارتفاع بالمقاس وملصقات QR", "TK-02")

    @Test
    fun setupShowsStepsProgressAndReadiness() {
        // The owner sees progress at 60%, with tank calibration still open and production
        // standards approved.
        open("owner", "خطوات الجاهزية ونسبة الإنجاز", "نسبة الإنجاز 60%")
        assertTrue(rule.isShown("المصنع غير جاهز بعد"))
        assertTrue(rule.isShown("○ معايرة التانكات بالمقاس"))
        assertTrue(rule.isShown("✓ اعتماد معايير الإنتاج"))
    }

    @Test
    fun controlRoomShowsReactorsAlarmsAndDevices() {
        open("operator", "حرارة وضغط وأمبير المفاعلات والإنذارات", "R-01 • مفاعل التحلل الحراري 1")
        // The reactor reading is awaited before the other lines are read.
        rule.waitForText("حرارة المفاعل 185.5°C")
        assertTrue(rule.isShown("الأمر النشط: PO-2026-002 • المرحلة: preheat"))
        assertTrue(rule.isShown("الأجهزة: 2 متصل • 1 غير متصل"))
        rule.waitForText("ارتفاع حرارة المكثف")
        // The alarm list shows the condenser alarm but not a low-pressure one.
        assertFalse(rule.isShown("انخفاض الضغط"))
    }

    @Test
    fun tankDipRecomputesLitersAndKg() {
        openTanks()
        // Index 1 picks the second tank's dip button, which is tank_2 checked below.
        rule.onAllNodesWithText("قياس")[1].performClick()
        // The dip dialog has a single text field, so it is matched by the SetText action alone.
        rule.onNode(hasSetTextAction()).typeText("125")
        rule.onNodeWithText("حفظ القياس").performClick()
        // 125 cm fills the tank to 50%, 10,000 of 20,000 L, and 9,000 kg for 10,000 L is 0.9 kg
        // per litre.
        rule.waitForText("الامتلاء 50.0% • 10,000 / 20,000 لتر • 9,000 كجم")
        assertEquals(125.0, store.find("plantTanks", "tank_2")!!.getDouble("currentLevelCm"), 0.0)
        assertEquals(9000.0, store.records("tankDips").single().getDouble("kg"), 1e-6)
    }

    @Test
    fun createCarbonPackFromAnActiveOrder() {
        openTanks()
        rule.onNodeWithText("+ شكارة جديدة").performScrollTo().performClick()
        // The order is given by its id po_2; the pack number that appears joins the order number
        // PO-2026-002 and bag 2.
        rule.onNode(hasSetTextAction() and hasText("أمر الإنتاج")).typeText("po_2")
        rule.onNodeWithText("إنشاء").performClick()
        rule.waitForText("PK-PO-2026-002-2")
        val pack = store.records("finishedPacks").last()
        // Gross 1005 and net 1000 differ by 5 kg, and the new pack starts in quarantine.
        assertEquals(listOf(2, 1005, 1000), listOf(pack.getInt("bagNumber"), pack.getInt("grossKg"), pack.getInt("netKg")))
        assertEquals("quarantine", pack.getString("status"))
    }

    @Test
    fun printPackLabelOpensTheLabel() {
        openTanks()
        rule.onAllNodesWithContentDescription("طباعة الملصق")[0].performScrollTo().performClick()
        val app = shadowOf(rule.activity.application)
        // Idling runs the main looper, where the server's answer is delivered.
        rule.waitUntil(10_000) { rule.waitForIdle(); app.peekNextStartedActivity() != null }
        // The label opens as an activity whose data URI starts with pack_1's label path on the
        // server; labelPrints at 1 shows that the print was recorded.
        assertTrue(app.nextStartedActivity.data.toString().startsWith(standIn.server.baseUrl + "/api/plant-ops/packs/pack_1/label"))
        assertEquals(1, store.find("finishedPacks", "pack_1")!!.getInt("labelPrints"))
    }
}
