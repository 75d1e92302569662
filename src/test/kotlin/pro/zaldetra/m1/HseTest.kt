/*
 * Checks the HSE screen as the maintenance user: the seeded event's reading against its limit, and
 * recording a new event through the create dialog. A valid severity adds a stored event with its
 * reading and site. An unknown severity is refused with the server's message, and the store is
 * left unchanged.
 */
package pro.zaldetra.m1

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** HSE: the events with severity and readings, and recording one through the create dialog. */
@RunWith(RobolectricTestRunner::class)
class HseTest {
    private val standIn = StandInRule()
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(rule)

    /**
     * Matches the text-settable node whose text contains the label as a substring.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label, substring = true))

    private fun openHse() = rule.openFromDrawer(standIn, "maintenance", "السلامة والصحة المهنية (HSE)", "قياس انبعاثات المدخنة")

    @Test
    fun recordedEventAppearsWithItsSeverityAndReading() {
        openHse()
        // The seeded event shows a CO reading of 42.0 against its limit of 50.0.
        assertTrue(rule.isShown("CO ppm: 42.0 (الحد 50.0)"))
        rule.onNodeWithContentDescription("واقعة جديدة").performClick()
        field("عنوان الواقعة").performTextInput("تسرب غاز عند المكثف")
        // Replacement clears whatever the field opens with; the raw code high is later shown as
        // its high-severity label.
        field("الخطورة").performTextReplacement("high")
        field("المعامل المقاس").performTextInput("H2S ppm")
        field("القيمة").performTextInput("14")
        rule.onNodeWithText("تسجيل الواقعة").performClick()
        rule.waitForText("تسرب غاز عند المكثف")
        assertTrue(rule.isShown("عالي الخطورة"))
        // The last record is the new event; its reading is stored as 14.0 and its site as
        // site-renewable.
        val e = standIn.server.store.records("hseEvents").last()
        assertEquals("high", e.getString("severity"))
        assertEquals(14.0, e.getDouble("readingValue"), 0.0)
        assertEquals("site-renewable", e.getString("siteId"))
    }

    @Test
    fun unknownSeverityIsRefusedWithTheServersReason() {
        openHse()
        rule.onNodeWithContentDescription("واقعة جديدة").performClick()
        field("عنوان الواقعة").performTextInput("ضوضاء")
        field("الخطورة").performTextReplacement("extreme")
        rule.onNodeWithText("تسجيل الواقعة").performClick()
        // The server's own reason is shown, and the store still holds only the one event it
        // started with.
        rule.waitForText("درجة الخطورة غير صالحة")
        assertEquals(1, standIn.server.store.records("hseEvents").size)
    }
}
