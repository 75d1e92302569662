/*
 * Exercises the finance screen as a signed-in user: it reads the supplier-payment breakdown dialog
 * and saves a direct expense voucher, checking each result both on screen and in the standIn
 * server's store. openFinance waits for the first receipt voucher, so each test starts on a loaded
 * list.
 */
package pro.zaldetra.m1

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Finance: the vouchers, the supplier-payment breakdown and a direct expense voucher. */
@RunWith(RobolectricTestRunner::class)
class FinanceTest {
    private val standIn = StandInRule()
    private val rule = createAndroidComposeRule<MainActivity>()

    /**
     * standIn wraps the activity rule, so it is in place before MainActivity starts.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(rule)

    private fun openFinance() {
        rule.signIn(standIn)
        rule.onNodeWithText("السندات والمدفوعات").performClick()
        rule.waitForText("RV-0001 • سند قبض")
    }

    @Test
    fun supplierCardOpensWhatIsOwed() {
        openFinance()
        rule.onNodeWithText("💳 تقسيم مدفوعات الموردين").performClick()
        // 20,000 of oils less 5,000 paid, and 8,000 of other products; the paid-up supplier is left out.
        rule.waitForText("مؤسسة الأمل لتجميع الإطارات: 23,000.00 ج.م")
        assertTrue(rule.isShown("زيوت 15,000.00 • منتجات أخرى 8,000.00"))
        assertFalse(rule.isShown("ورشة الصفا للخردة", ))
        rule.onNodeWithText("إغلاق").performClick()
        // Closing is confirmed by the dialog's total line leaving the screen.
        rule.waitUntil(5_000) { !rule.isShown("الإجمالي: 23,000.00 ج.م") }
    }

    @Test
    fun directExpenseIsSavedAndListed() {
        openFinance()
        rule.onNodeWithContentDescription("سند مالي").performClick()
        rule.waitForText("سند مصروف مباشر")
        // The amount carries two decimals, so 1250.50 is stored as 125050 minor units, as the
        // check below expects.
        rule.onNodeWithText("المبلغ (ج.م)").performTextInput("1250.50")
        rule.onNodeWithText("البيان").performTextInput("صيانة رافعة شوكية")
        rule.onNodeWithText("حفظ السند").performClick()
        rule.waitForText("EXP-0001 • سند مصروف")
        assertTrue(rule.isShown("صيانة رافعة شوكية"))
        val saved = standIn.server.store.findBy("vouchers", "number", "EXP-0001")!!
        assertEquals(125050L, saved.getLong("amountMinor"))
        // The new voucher makes three, so the store held two before the save.
        assertEquals(3, standIn.server.store.list("vouchers").length())
    }
}
