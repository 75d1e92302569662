/*
 * Drives the sales, purchasing and inventory screens of MainActivity as the sales, purchasing and
 * store roles, against the server held by StandInRule. Each test opens a screen through
 * openFromDrawer or signIn, then acts on lists and dialogs. It checks the latest toast, the
 * visible rows, and the records written to salesOrders, deliveryNotes and per-item stock.
 * ordersBadgeDrawn reads the bottom bar's badge from rendered pixels, because its text is not in
 * semantics. Some tests change the store before sign-in so that the first load already sees the
 * change.
 */
package pro.zaldetra.m1

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.toArgb
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import pro.zaldetra.m1.ui.theme.Rose600

/** Sales, purchasing and inventory: the lists, the quick sales order, the delivery note, the KPIs. */
@RunWith(RobolectricTestRunner::class)
class CommercialTest {
    private val standIn = StandInRule()
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(rule)

    private val store get() = standIn.server.store

    /**
     * firstRow is a text that marks the opened screen. It is usually a first list row, or the
     * search hint when the list is empty.
     */
    private fun open(user: String, drawerItem: String, firstRow: String) = rule.openFromDrawer(standIn, user, drawerItem, firstRow)

    /**
     * Returns an empty string when no toast has been shown, so the contains checks simply fail.
     */
    private fun toast(): String = ShadowToast.getTextOfLatestToast()?.toString().orEmpty()

    @Test
    fun salesOrdersAreSearchedFilteredAndQuickOrdered() {
        open("sales", "أوامر التوريد والمبيعات", "SO-0001")
        // Searching a customer name hides SO-0001 and keeps SO-0002. Clearing the text afterwards
        // restores the full list before the status filter is tried.
        rule.onNode(hasSetTextAction()).performTextReplacement("الدلتا")
        rule.waitUntil(5_000) { !rule.isShown("SO-0001") }
        assertTrue(rule.isShown("SO-0002"))
        rule.onNode(hasSetTextAction()).performTextReplacement("")
        // The status chips come first among nodes with these labels and can sit outside the
        // visible area, so each is scrolled to before the click.
        rule.onAllNodesWithText("مكتمل").onFirst().performScrollTo().performClick()
        rule.waitUntil(5_000) { !rule.isShown("SO-0002") }
        assertTrue(rule.isShown("SO-0003"))
        rule.onAllNodesWithText("الكل").onFirst().performScrollTo().performClick()

        rule.onNodeWithContentDescription("إضافة أمر بيع").performClick()
        // Only the item and quantity are set. The order still comes out with customer party_1 and
        // a unit price of 1200 in minor units, both filled in by the app.
        rule.onNodeWithText("سلك صلب مستخلص").performClick()
        rule.onNodeWithText("الكمية").performTextReplacement("10")
        rule.onNodeWithText("إضافة الأمر").performClick()
        rule.waitForText("SO-0004")
        assertTrue(toast().contains("تم إنشاء واعتماد أمر البيع SO-0004"))
        val order = store.findBy("salesOrders", "orderNumber", "SO-0004")!!
        assertEquals("approved", order.getString("status"))
        assertEquals("party_1", order.getString("partyId"))
        val line = order.getJSONArray("lines").getJSONObject(0)
        assertEquals("item_3", line.getString("itemId"))
        assertEquals(1200L, line.getLong("unitPriceMinor"))
    }

    @Test
    fun orderBeyondStockStaysADraft() {
        open("sales", "أوامر التوريد والمبيعات", "SO-0001")
        rule.onNodeWithContentDescription("إضافة أمر بيع").performClick()
        // 50,000 is more than the stock, so the order is kept as a draft awaiting approval rather
        // than approved.
        rule.onNodeWithText("الكمية").performTextReplacement("50000")
        rule.onNodeWithText("إضافة الأمر").performClick()
        rule.waitForText("SO-0004")
        assertTrue(toast().contains("مسودةً بانتظار الاعتماد"))
        assertEquals("draft", store.findBy("salesOrders", "orderNumber", "SO-0004")!!.getString("status"))
    }

    @Test
    fun quickOrderWithoutCustomerCannotBeConfirmed() {
        // Emptying the sales orders is enough for the quick-order dialog to find no customer. With
        // the list empty, the search hint marks the screen instead of a row.
        store.data.put("salesOrders", JSONArray())
        open("sales", "أوامر التوريد والمبيعات", "بحث في الأوامر")
        rule.onNodeWithContentDescription("إضافة أمر بيع").performClick()
        rule.waitForText("لا يوجد عملاء")
        // Without a customer, the confirm button stays disabled.
        rule.onNodeWithText("إضافة الأمر").assertIsNotEnabled()
    }

    @Test
    fun purchaseOrdersAreSearchedFilteredAndShowTheirDetail() {
        // The purchasing role's home screen shows the amount owed to suppliers before the drawer
        // is used.
        rule.signIn(standIn, "purchasing")
        // 150.00 + 132.00 + 217.50 thousand still owed to suppliers.
        rule.waitForText("49,950.00 ج.م")
        rule.onNodeWithContentDescription("القائمة").performClick()
        rule.onNodeWithText("المشتريات والموردين").performClick()
        rule.waitForText("PO-0001")
        rule.onNode(hasSetTextAction()).performTextReplacement("الصفا")
        rule.waitUntil(5_000) { !rule.isShown("PO-0001") }
        assertTrue(rule.isShown("PO-0002"))
        rule.onNode(hasSetTextAction()).performTextReplacement("")
        // The partly-paid filter keeps PO-0001 and hides PO-0002.
        rule.onAllNodesWithText("مدفوع جزئياً").onFirst().performClick()
        rule.waitUntil(5_000) { !rule.isShown("PO-0002") }
        rule.onNodeWithText("PO-0001").performClick()
        // PO-0001 is 20,000 kg at 1.50, which makes 30,000, and 15,000 of that is still owed.
        rule.waitForText("المتبقي للمورد: 15,000.00 ج.م")
        assertTrue(rule.isShown("الإجمالي: 30,000.00 ج.م"))
        assertTrue(rule.isShown("إطارات خردة: 20000 كجم • 30,000.00 ج.م"))
    }

    /** Whether the badge's colour is drawn on the bottom bar's orders button; the bar hides the badge's text from semantics. */
    private fun ordersBadgeDrawn(): Boolean {
        val tab = rule.onNode(hasText("مطلوبات")).fetchSemanticsNode().boundsInWindow
        val view = rule.activity.window.decorView
        // The whole decor view is drawn into an ARGB bitmap on the UI thread. Every pixel inside
        // the tab's bounds is then compared with Rose600, and only an exact colour match counts.
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bmp)) }
        val badge = Rose600.toArgb()
        return (tab.top.toInt() until tab.bottom.toInt()).any { y -> (tab.left.toInt() until tab.right.toInt()).any { x -> bmp.getPixel(x, y) == badge } }
    }

    /**
     * NATIVE graphics mode makes Robolectric draw real pixels, which ordersBadgeDrawn needs to
     * read.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun ordersBadgeCountsThePurchaseOrdersForPurchasing() {
        // No sales order is open, while the seed's purchase orders are: the button opens Purchasing.
        store.records("salesOrders").forEach { it.put("status", "paid") }
        rule.signIn(standIn, "purchasing")
        // The check is polled because the badge is drawn only after the orders have loaded.
        rule.waitUntil(10_000) { ordersBadgeDrawn() }
    }

    @Test
    fun storeKeeperIssuesADeliveryNote() {
        open("store", "إدارة المخازن والأصناف", "سلك صلب مستخلص")
        assertFalse(rule.isShown("تحت الحد الأدنى"))
        rule.onNodeWithText("إذن صرف جديد").performClick()
        rule.onNodeWithText("SO-0001").performClick()
        // Issuing 2,700 of the 3,100 in stock leaves 400, which falls below the minimum and raises
        // the warning.
        rule.onNodeWithText("كمية سلك صلب مستخلص").performTextReplacement("2700")
        rule.onNodeWithText("مصروف النقل (ج.م، اختياري)").performTextReplacement("0")
        rule.onNodeWithText("إصدار الإذن").performClick()
        rule.waitForText("تحت الحد الأدنى")
        assertTrue(toast().contains("تم إصدار إذن التسليم"))
        // The new note takes its site, customer and sales order from SO-0001, the order picked in
        // the dialog.
        val note = store.findBy("deliveryNotes", "number", "DN-0003")!!
        assertEquals("site_1", note.getString("siteId"))
        assertEquals("party_1", note.getString("partyId"))
        assertEquals("so_1", note.getString("salesOrderId"))
        // An expense of zero is left out of the request, so the note carries none.
        assertFalse(note.has("expense"))
        // 3,100 − 2,700 = 400 remains in the store.
        assertEquals(400.0, store.stock("item_3"), 0.0)
        // The notes list is scrolled until the new note is laid out and can be found.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("DN-0003", substring = true))
        assertTrue(rule.isShown("DN-0003 — شركة النيل للأسمنت"))
    }

    @Test
    fun noteBeyondStockIsRefusedAndLeavesStockAlone() {
        open("store", "إدارة المخازن والأصناف", "سلك صلب مستخلص")
        val notes = store.records("deliveryNotes").size
        rule.onNodeWithText("إذن صرف جديد").performClick()
        // 5,000 is more than the 3,100 in stock, so issuing the note is refused with a toast.
        rule.onNodeWithText("كمية سلك صلب مستخلص").performTextReplacement("5000")
        rule.onNodeWithText("مصروف النقل (ج.م، اختياري)").performTextReplacement("150")
        rule.onNodeWithText("إصدار الإذن").performClick()
        rule.waitForToast("الرصيد غير كافٍ من سلك صلب مستخلص")
        // Stock stays at 3,100 and the note count is unchanged, so a refused note writes nothing.
        assertEquals(3100.0, store.stock("item_3"), 0.0)
        assertEquals(notes, store.records("deliveryNotes").size)
    }
}
