/*
 * Drives the deals screen of MainActivity under Robolectric and checks the result on screen and in
 * the standIn rule's server store. Each test signs in and opens the deals list through openDeals.
 * It then either reads the totals under a preset or a custom date range, or opens the first deal's
 * detail dialog to add, delete or over-allocate partners. The partners helper reads deal_1's
 * partners array straight from the store, so the checks see what was saved rather than what is
 * drawn.
 */
package pro.zaldetra.m1

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Deals: the list with its totals for a preset and a custom range, and the partners of a deal (added, deleted, refused over 100%). */
@RunWith(RobolectricTestRunner::class)
class DealsTest {
    private val standIn = StandInRule()
    private val rule = createAndroidComposeRule<MainActivity>()

    /**
     * RuleChain makes standIn the outer rule, so it is set up before the activity rule launches
     * MainActivity and is torn down after it; reversing the chain would start the activity first.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(rule)

    private fun openDeals() {
        rule.signIn(standIn)
        // The home list is lazy, so the shipment card is scrolled into composition before it can
        // be found and clicked; waiting for the deal-count label confirms the deals screen has
        // loaded.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("كل شحنة: تكلفتها وربحها"))
        rule.onNodeWithText("كل شحنة: تكلفتها وربحها").performClick()
        rule.waitForText("عدد الصفقات")
    }

    private fun partners() = standIn.server.store.find("deals", "deal_1")!!.getJSONArray("partners")

    private fun scrollListTo(text: String) =
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring = true))

    private fun scrollDialogTo(text: String) =
        rule.onNode(hasScrollAction() and hasAnyDescendant(hasText("مُفوتر حتى الآن"))).performScrollToNode(hasText(text, substring = true))

    @Test
    fun listTotalsFollowThePresetAndACustomRange() {
        openDeals()
        // All periods: three deals, profit 16,300 + 14,000.
        rule.waitForText("30,300.00")
        assertTrue(rule.isShown("3 (1 مفتوحة)"))
        rule.onNodeWithText("مدى مخصص").performClick()
        rule.onNodeWithText("2000-01-01").performTextReplacement("2026-01-01")
        rule.onNodeWithText("تطبيق المدى").performClick()
        // From 2026-01-01 one of the three deals falls out, leaving two with one still open and
        // only the 16,300 profit; the raw carbon black deal's title goes with it.
        rule.waitForText("2 (1 مفتوحة)")
        assertTrue(rule.isShown("16,300.00 ج.م"))
        assertFalse(rule.isShown("كربون أسود خام"))
        // Trip report: 36,000 revenue less 18,000 cost of goods and 2,500 of expenses in 2026.
        scrollListTo("صافي ربح الرحلة")
        assertTrue(rule.isShown("15,500.00 ج.م"))
        scrollListTo("تحديث")
        // Editing deal_3 in the store and then pressing refresh shows that the list is fetched
        // again: 300.00 of revenue less 100.00 of cost adds 200.00, taking 16,300.00 to 16,500.00.
        standIn.server.store.find("deals", "deal_3")!!.put("receivedQty", 100).put("totalCostMinor", 10000).put("soldQty", 100).put("revenueMinor", 30000)
        rule.onNodeWithText("تحديث").performClick()
        rule.waitForText("16,500.00")
    }

    // A short screen keeps the partner form (text fields) below the dialog's fold.
    @Test
    @Config(qualifiers = "w411dp-h420dp-xxhdpi")
    fun cardShowsNextStepAndOpensTheDetail() {
        openDeals()
        scrollListTo("تابع بيع المتبقي وحصّل المستحقات")
        assertTrue(rule.isShown("تابع بيع المتبقي وحصّل المستحقات"))
        // performClick would inject a touch at the node's position, which on this short screen can
        // lie outside the window; the OnClick semantics action calls the handler directly, here on
        // the first matching card.
        rule.onAllNodesWithText("عرض تكاليف الرحلة والمصروفات").onFirst().performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForText("تفاصيل الصفقة")
        // Landed unit cost (30,000 + 2,000 freight) / 20,000 and the profit on the 12,000 sold.
        rule.waitForText("1.60 ج.م")
        // 12,000 sold at 1.60 carry 19,200 of cost, so a profit of 16,800 implies 36,000 of sales,
        // and 16,800 / 36,000 rounds to 46.7%.
        rule.waitForText("16,800.00 ج.م (46.7%)")
        rule.onNodeWithText("إغلاق").performClick()
        rule.waitUntil(5_000) { !rule.isShown("تفاصيل الصفقة") }
    }

    @Test
    fun detailAddsPartnersByPercentAndCapital() {
        openDeals()
        rule.onAllNodesWithText("عرض تكاليف الرحلة والمصروفات").onFirst().performClick()
        rule.waitForText("تفاصيل الصفقة")
        assertTrue(rule.isShown("تابع بيع المتبقي وحصّل المستحقات"))
        scrollDialogTo("أحمد فؤاد")
        assertTrue(rule.isShown("4,075.00 ج.م"))

        // A partner with no name is not sent.
        scrollDialogTo("+ ينضم الشريك")
        // Only the share is typed, so the form has no name and the store must keep its single
        // seeded partner.
        rule.onNodeWithText("نسبة المشاركة %").performTextInput("30")
        rule.onNodeWithText("+ ينضم الشريك").performClick()
        // Idling lets any request that the click started finish before the count is read.
        rule.waitForIdle()
        assertEquals(1, partners().length())

        // The 30 typed above stays in the share field, so this save carries 30%, stored as shareBp
        // 3000.
        rule.onNodeWithText("اسم الشريك").performTextInput("سارة منير")
        rule.onNodeWithText("+ ينضم الشريك").performClick()
        rule.waitForText("تم حفظ بيانات الشركاء بنجاح")
        // The count is polled for up to ten seconds because the save reaches the store
        // asynchronously.
        rule.waitUntil(10_000) { partners().length() == 2 }
        assertEquals(3000, partners().getJSONObject(1).getInt("shareBp"))

        // By capital: 2,500 against the 7,500 already in is a quarter.
        scrollDialogTo("+ ينضم الشريك")
        // Capital mode derives the share: 2,500 / (7,500 + 2,500) = 25%, stored as shareBp 2500,
        // and the capital of 2,500 is kept as 250000 minor units.
        rule.onNodeWithText("رأس مال").performClick()
        rule.onNodeWithText("اسم الشريك").performTextInput("كريم")
        rule.onNodeWithText("رأس المال (ج.م)").performTextInput("2500")
        rule.onNodeWithText("+ ينضم الشريك").performClick()
        rule.waitUntil(10_000) { partners().length() == 3 }
        assertEquals(2500, partners().getJSONObject(2).getInt("shareBp"))
        assertEquals(250000L, partners().getJSONObject(2).getLong("capitalMinor"))
    }

    @Test
    fun detailDeletesAPartner() {
        openDeals()
        rule.onAllNodesWithText("عرض تكاليف الرحلة والمصروفات").onFirst().performClick()
        rule.waitForText("تفاصيل الصفقة")
        scrollDialogTo("أحمد فؤاد")
        // The click goes to the control itself, not to a point on a list that the save replaces.
        rule.onNodeWithText("حذف").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForText("تم حفظ بيانات الشركاء بنجاح")
        rule.waitUntil(10_000) { partners().length() == 0 }
        rule.waitForText("لا يوجد شركاء بعد")
        // fetchSemanticsNodes returns an empty list instead of failing when nothing matches, so
        // this checks that the partner's name is gone from the whole tree.
        assertTrue(rule.onAllNodesWithText("أحمد فؤاد").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun sharesOverAHundredPercentAreRefused() {
        openDeals()
        rule.onAllNodesWithText("عرض تكاليف الرحلة والمصروفات").onFirst().performClick()
        rule.waitForText("تفاصيل الصفقة")
        scrollDialogTo("+ ينضم الشريك")
        rule.onNodeWithText("اسم الشريك").performTextInput("شريك زائد")
        rule.onNodeWithText("نسبة المشاركة %").performTextInput("80")
        rule.onNodeWithText("+ ينضم الشريك").performClick()
        // The seeded partner already holds a share, so another 80% passes 100% and the refusal
        // arrives as a toast.
        rule.waitForToast("يتجاوز 100%")
        // The store still holds only the seeded partner.
        assertEquals(1, partners().length())
    }
}
