package pro.zaldetra.m1

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The quick path: its home from the stand-in's context and the native forms saving there. */
@RunWith(RobolectricTestRunner::class)
class QuickTest {
    private val standIn = StandInRule()
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(rule)

    private val store get() = standIn.server.store

    private fun openQuick(username: String = "owner") {
        rule.signIn(standIn, username)
        rule.onNodeWithText("سريع").performClick()
        rule.waitForText("عمليات سريعة")
    }

    private fun open(label: String) {
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(label))
        rule.onNodeWithText(label).performClick()
        rule.waitForText("حفظ")
    }

    private fun type(label: String, text: String, index: Int = 0) {
        rule.onAllNodes(hasText(label) and hasSetTextAction())[index].performTextInput(text)
    }

    private fun save(expect: String) {
        rule.onNodeWithText("حفظ").performClick()
        rule.waitForText(expect)
    }

    @Test
    fun homeListsTheStandInsActionsAndShowsAll() {
        openQuick()
        assertTrue(rule.isShown("بيع سريع"))
        assertFalse(rule.isShown("الموافقات المعلقة"))
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("عرض الكل", substring = true))
        rule.onNodeWithText("عرض الكل", substring = true).performClick()
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("الموافقات المعلقة"))
        assertTrue(rule.isShown("الموافقات المعلقة"))
    }

    @Test
    fun saleMakesAnOrderWithItsLinesAndInvoice() {
        openQuick()
        open("بيع سريع")
        rule.onNodeWithText("شركة النيل للأسمنت").performClick()
        type("الكمية", "10")
        save("تم البيع لـ شركة النيل للأسمنت")
        val so = store.records("salesOrders").single()
        assertEquals("party_1", so.getString("partyId"))
        assertEquals(10, so.getJSONArray("lines").getJSONObject(0).getInt("qty"))
        assertEquals(1, store.records("invoices").size)
        rule.waitForText("فاتورة INV-0001")
    }

    @Test
    fun moneyInWithoutAmountShowsTheServersMessage() {
        openQuick()
        open("تحصيل نقدية")
        rule.onNodeWithText("شركة النيل للأسمنت").performClick()
        save("المبلغ يجب أن تكون أكبر من صفر")
        assertTrue(store.records("payments").isEmpty())
        type("المبلغ", "1,500.5")
        save("تم تحصيل 1,500.50 ج.م")
        assertEquals(150050L, store.records("payments").single().getLong("amountMinor"))
    }
}
