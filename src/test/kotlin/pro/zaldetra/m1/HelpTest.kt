/*
 * Checks the help screen's inquiry form as the operator user. A filled form is stored as one
 * support inquiry carrying the chosen type, the priority, the notes and the sender's user id. A
 * form with blank notes stores nothing. The checks read the standIn server's store directly once
 * the UI has confirmed or refused the request.
 */
package pro.zaldetra.m1

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Help and support: sending an inquiry from the help screen's form. */
@RunWith(RobolectricTestRunner::class)
class HelpTest {
    private val standIn = StandInRule()
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(rule)

    /**
     * The notes field is the text-settable node whose text contains its label; a getter is used so
     * that each use searches the current tree.
     */
    private val notesField get() = rule.onNode(hasSetTextAction() and hasText("تفاصيل الاستفسار", substring = true))

    private fun openHelp() = rule.openFromDrawer(standIn, "operator", "13 مرحلة تفاعلية، دليل الاستخدام، ولايف شات", "إرسال الطلب")

    @Test
    fun inquiryIsStoredWithTheChosenTypeAndPriority() {
        openHelp()
        // performScrollTo brings each control into view before the click, so a control below the
        // fold can still be clicked.
        rule.onNodeWithText("طلب صلاحية أو حساب").performScrollTo().performClick()
        rule.onNodeWithText("حرجة").performScrollTo().performClick()
        notesField.performScrollTo().performTextInput("لا أستطيع فتح أوامر الإنتاج")
        rule.onNodeWithText("إرسال الطلب").performScrollTo().performClick()
        rule.waitForText("تم إرسال الطلب بنجاح")
        // SUP-0001 shows that the first inquiry gets the first number.
        rule.waitForToast("SUP-0001")
        val inquiry = standIn.server.store.records("supportInquiries").single()
        assertEquals("طلب صلاحية أو حساب", inquiry.getString("type"))
        assertEquals("حرجة", inquiry.getString("priority"))
        assertEquals("لا أستطيع فتح أوامر الإنتاج", inquiry.getString("notes"))
        // userId must equal the id of the operator's user record, which is looked up by username.
        assertEquals(standIn.server.store.findBy("users", "username", "operator")?.getString("id"), inquiry.getString("userId"))
    }

    @Test
    fun blankNotesSendNothing() {
        openHelp()
        // The toast count is taken before sending, so the wait below keys on a new toast rather
        // than any earlier one.
        val toasts = ShadowToast.shownToastCount()
        // Three spaces count as blank notes.
        notesField.performScrollTo().performTextInput("   ")
        rule.onNodeWithText("إرسال الطلب").performScrollTo().performClick()
        // The new toast is the sync point that shows the send was handled without a success
        // message.
        rule.waitUntil(5_000) { ShadowToast.shownToastCount() > toasts }
        assertFalse(rule.isShown("تم إرسال الطلب بنجاح"))
        assertTrue(standIn.server.store.records("supportInquiries").isEmpty())
    }
}
