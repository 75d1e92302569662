/*
 * Drives the chart-of-accounts screen, reached from the navigation drawer. It checks the tree's
 * period totals, an item's statement, and adding a child item. Results are read both from the
 * screen and from the server's chartItems records. openChart waits until the current period's
 * expense total is shown before any test acts.
 */
package pro.zaldetra.m1

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Chart of accounts: the tree and its totals, an item's statement and a new child item. */
@RunWith(RobolectricTestRunner::class)
class ChartOfAccountsTest {
    private val standIn = StandInRule()
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(rule)

    private fun openChart() {
        rule.signIn(standIn)
        rule.onNodeWithContentDescription("القائمة").performClick()
        rule.onNodeWithText("شجرة المصروفات والإيرادات").performScrollTo().performClick()
        // 2026: transport 2,000 + power 4,500; the year before: power 3,800.
        rule.waitForText("إجمالي الفترة: 6,500.00 ج.م")
    }

    @Test
    fun treeStatementAndNewChild() {
        openChart()
        assertTrue(rule.isShown("الفترة السابقة: 3,800.00 ج.م"))
        rule.onNodeWithText("52 الكهرباء والطاقة").performClick()
        // The power item's closing balance adds both years: 4,500 + 3,800 = 8,300.
        rule.waitForText("الرصيد الختامي: 8,300.00 ج.م")
        rule.onNodeWithText("إغلاق").performClick()

        // Index 2 picks the add-child button of the power item, as the dialog title then confirms;
        // the buttons follow the tree's row order.
        rule.onAllNodesWithText("+ فرعي")[2].performClick()
        rule.waitForText("بند فرعي تحت الكهرباء والطاقة")
        rule.onNodeWithText("اسم البند").performTextInput("مولدات الديزل")
        rule.onNodeWithText("إنشاء").performClick()
        // The child's code is its parent's code, 52, with a digit added, which gives 521.
        rule.waitForText("521 مولدات الديزل")
        assertEquals("chart_3", standIn.server.store.findBy("chartItems", "code", "521")!!.getString("parentId"))

        // Switching to the revenue side replaces the expense total with the revenue one.
        rule.onNodeWithText("الإيرادات").performClick()
        rule.waitForText("إجمالي الفترة: 36,000.00 ج.م")
    }

    @Test
    fun siblingWithTheSameNameIsRefused() {
        openChart()
        // The new item's siblings are the children of the first row, and they already include the
        // name typed next.
        rule.onAllNodesWithText("+ فرعي")[0].performClick()
        rule.onNodeWithText("اسم البند").performTextInput("مصروفات النقل")
        rule.onNodeWithText("إنشاء").performClick()
        rule.waitForText("يوجد بند بنفس الاسم")
        // The seed's five chart items stay at five, so the refused item was never written.
        assertEquals(5, standIn.server.store.list("chartItems").length())
    }
}
