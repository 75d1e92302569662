package pro.zaldetra.m1

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import android.content.Intent
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The quick path: its home from the stand-in's context and the native forms saving there. */
@RunWith(RobolectricTestRunner::class)
class QuickTest {
    private val standIn = StandInRule()
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(rule)

    private val store get() = standIn.server.store

    /**
     * The other helpers can scroll to a form only once the scrollable list exists. all is for
     * users whose wanted form lies behind the show-all link.
     */
    private fun openQuick(username: String = "owner", all: Boolean = false) {
        rule.signIn(standIn, username)
        rule.onNodeWithText("سريع").performClick()
        rule.waitForText("عمليات سريعة")
        // The tab's label shows at once; the list comes with the quick context from the server.
        rule.waitUntil(10_000) { rule.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty() }
        if (all) showAll()
    }

    private fun showAll() {
        // Matched by substring, so extra text on the same node does not stop the match.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("عرض الكل", substring = true))
        rule.onNodeWithText("عرض الكل", substring = true).performClick()
    }

    /**
     * The save button shows on every native form, so the helper waits for it as the sign that the
     * form has opened.
     */
    private fun open(label: String) {
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(label))
        rule.onNodeWithText(label).performClick()
        rule.waitForText("حفظ")
    }

    /**
     * Requiring the text-input action as well as the label skips plain labels with the same text.
     * index chooses among several fields that share a label.
     */
    private fun type(label: String, text: String, index: Int = 0) {
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(label) and hasSetTextAction())
        rule.onAllNodes(hasText(label) and hasSetTextAction())[index].performTextInput(text)
    }

    /**
     * Replaces instead of appending, for fields that open with a value already in them.
     */
    private fun replace(label: String, text: String) {
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(label) and hasSetTextAction())
        rule.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(text)
    }

    /**
     * Matched as a substring, so a row whose text merely includes the wanted text also matches.
     */
    private fun pick(text: String) {
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))
        rule.onNodeWithText(text, substring = true).performClick()
    }

    // The result card's button goes home, where the next form is opened.
    private fun newDocument() {
        rule.onNodeWithText("إصدار مستند جديد").performClick()
        rule.waitForText("عمليات سريعة")
        // Home opens with the short list again, so the full list is shown before the next open
        // call.
        showAll()
    }

    /**
     * expect may be a success or an error message, since tests check both. It is matched as a
     * substring and waited for up to ten seconds.
     */
    private fun save(expect: String) {
        rule.onNodeWithText("حفظ").performClick()
        rule.waitForText(expect)
    }

    @Test
    fun homeListsTheStandInsActionsAndShowsAll() {
        openQuick()
        assertTrue(rule.isShown("بيع سريع"))
        // isShown requires the node's bounds to lie within the screen width. A node that exists
        // but lies off screen therefore counts as not shown.
        assertFalse(rule.isShown("الموافقات المعلقة"))
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("عرض الكل", substring = true))
        rule.onNodeWithText("عرض الكل", substring = true).performClick()
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("الموافقات المعلقة"))
        assertTrue(rule.isShown("الموافقات المعلقة"))
        // An action without a native form is done on the brand's website.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("تصوير مصروف"))
        rule.onNodeWithText("تصوير مصروف").performClick()
        // Robolectric records the started activity instead of opening a browser, and
        // nextStartedActivity takes it off that record.
        val view = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(pro.zaldetra.m1.config.BrandConfig.current.website, view.dataString)
    }

    @Test
    fun saleMakesAnOrderWithItsLinesAndInvoice() {
        openQuick()
        open("بيع سريع")
        rule.onNodeWithText("شركة النيل للأسمنت").performClick()
        type("الكمية", "10")
        save("تم البيع لـ شركة النيل للأسمنت")
        // The new order is the last salesOrders record, and its first line must carry the typed
        // quantity of 10.
        val so = store.records("salesOrders").last()
        assertEquals("party_1", so.getString("partyId"))
        assertEquals(10, so.getJSONArray("lines").getJSONObject(0).getInt("quantity"))
        // The same save also creates exactly one invoice, whose number then shows on the result
        // card.
        assertEquals(1, store.records("invoices").size)
        rule.waitForText("فاتورة INV-0001")
        // The Sales tab lists the order under its number, with its total.
        rule.openDrawer("أوامر التوريد والمبيعات", "SO-0001")
        // The list loads asynchronously, and performScrollToNode throws while SO-0004 is absent.
        // So the scroll is retried inside waitUntil until it succeeds.
        rule.waitUntil(10_000) { runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("SO-0004")) }.isSuccess }
        assertTrue(rule.isShown("185.00 ج.م"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun purchaseIsReceivedAtTheChosenSite() {
        openQuick()
        open("شراء سريع")
        rule.onNodeWithText("مؤسسة الأمل لتجميع الإطارات").performClick()
        // Drawn with real text widths, the fourth site lies past the screen's edge until the row is scrolled.
        rule.onNodeWithText("مجمع الطاقة المتجددة").performScrollTo().performClick()
        type("الكمية", "500")
        save("تم الاستلام من مؤسسة الأمل لتجميع الإطارات")
        // The goods receipt stores the chosen site's id, not its label.
        assertEquals("site-renewable", store.records("goodsReceipts").last().getString("siteId"))
    }

    @Test
    fun moneyInWithoutAmountShowsTheServersMessage() {
        openQuick()
        open("تحصيل نقدية")
        rule.onNodeWithText("شركة النيل للأسمنت").performClick()
        // The count is taken before the refused save, so an equal count afterwards proves that
        // save wrote no voucher.
        val vouchers = store.records("vouchers").size
        save("المبلغ يجب أن تكون أكبر من صفر")
        assertEquals(vouchers, store.records("vouchers").size)
        // The thousands separator and a single decimal digit are accepted. 1,500.5 becomes 150050
        // minor units, that is 1500.50 times 100.
        type("المبلغ", "1,500.5")
        save("تم تحصيل 1,500.50 ج.م")
        val v = store.records("vouchers").last()
        assertEquals(150050L, v.getLong("amountMinor"))
        assertEquals("receipt", v.getString("kind"))
    }

    @Test
    fun scrapPurchaseMakesATicketWithNetAndPayableWeights() {
        openQuick("weighbridge")
        open("شراء خردة بالميزان")
        rule.onNodeWithText("مؤسسة الأمل لتجميع الإطارات").performClick()
        pick("إطارات خردة")
        type("رقم اللوحة", "ق ن 1234")
        // 10000 kg gross less 2000 kg empty gives 8000 kg net. 5% impurity takes 400 kg, leaving
        // 7600 kg payable, and 7.6 t at 3000 a tonne is 22,800.00.
        type("الوزن القائم (كجم)", "10000")
        type("الفارغ (كجم)", "2000")
        replace("الشوائب %", "5")
        type("سعر الطن (ج.م)", "3000")
        save("تذكرة ميزان SP-0001")
        rule.waitForText("القيمة 22,800.00 ج.م")
        // single() also fails the test if more than one ticket was written.
        val t = store.records("scrapPurchases").single()
        assertEquals(8000, t.getInt("netKg"))
        assertEquals(7600, t.getInt("payableKg"))
        assertEquals("مؤسسة الأمل لتجميع الإطارات", t.getString("supplier"))
    }

    @Test
    fun orderStartedHereClosesOnTheProductionOrdersScreen() {
        openQuick("plant", all = true)
        open("بدء أمر إنتاج")
        // The number embeds the current year, so it is built from Year.now() instead of being
        // fixed. The 0001 expects this to be that year's first order in the store.
        val number = "PO-${java.time.Year.now()}-0001"
        save("بدأ أمر الإنتاج $number")
        assertEquals("in_progress", store.findBy("productionOrders", "orderNumber", number)!!.getString("status"))
        // The seeded order PO-2026-001 is the screen's first text and serves only to show that the
        // list has loaded.
        rule.openDrawer("بدء وإغلاق الأوامر ومتابعة الخطوط", "PO-2026-001")
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(number))
        // Takes the last close button on screen, expecting it to belong to the newly started
        // order's row.
        rule.onAllNodesWithText("إغلاق").onLast().performClick()
        rule.onNode(hasSetTextAction() and hasText("وزن الناتج الرئيسي (كجم)")).typeText("500")
        rule.onNodeWithText("تأكيد الإغلاق").performClick()
        // Closing completes asynchronously, so the store is polled until the status reads
        // completed.
        rule.waitUntil(10_000) { store.findBy("productionOrders", "orderNumber", number)!!.getString("status") == "completed" }
    }

    @Test
    fun plantClosesAnOrderAndReportsTodaysWaste() {
        openQuick("plant", all = true)
        open("إقفال أمر إنتاج")
        // 3600 + 2800 kg typed, plus 960 kg of steel wire not weighed, gives the 7360 kg output
        // checked below.
        type("زيت الوقود البديل", "3600")
        type("كربون أسود خام", "2800")
        save("تم إقفال PO-2026-002")
        val po = store.find("productionOrders", "po_2")!!
        assertEquals("completed", po.getString("status"))
        // The steel wire not weighed follows the standard's 12% of 8000 kg.
        assertEquals(7360, po.getInt("outputKg"))
        newDocument()
        open("هدر اليوم")
        // The expected 640 kg equals 8000 kg less the 7360 kg output recorded just before.
        save("الوردية A: 640 كجم")
    }

    @Test
    fun plantReportsAndReviews() {
        openQuick("plant", all = true)
        open("أمر صيانة")
        val workOrders = store.records("workOrders").size
        // The form is saved without a title first, so the refusal message appears and the work
        // order count must stay the same.
        save("عنوان أمر العمل مطلوب")
        assertEquals(workOrders, store.records("workOrders").size)
        type("عنوان أمر العمل", "تسريب زيت")
        save("تم فتح أمر الصيانة WO-0001")
        newDocument()
        open("قراءة عداد")
        type("قراءة العداد (ك.و.س)", "1200")
        save("تم تسجيل قراءة 1200")
        newDocument()
        open("نتيجة فحص جودة")
        rule.onNodeWithText("Reject").performClick()
        save("تم رفض المخرج")
        newDocument()
        open("بلاغ توقف")
        save("تم تسجيل التوقف STP-0001")
        newDocument()
        open("حاسبة ساعات التشغيل")
        // These forms are saved without typing, and only their result messages are checked here.
        save("المتوقع لـ 8 ساعة: 10000 كجم داخل")
        newDocument()
        open("اعتماد معيار")
        save("تم اعتماد تحلل إطارات شاحنات")
        newDocument()
        open("مراجعة التنبيهات")
        rule.onNodeWithText("Close").performClick()
        save("تم إقفال التنبيه")
        // The store checks wait until every form is saved. rootCause and stopReason were never
        // typed, so they hold whatever the forms or the server fill in.
        assertEquals("rejected", store.records("qualityResults").last().getString("status"))
        assertEquals(1200, store.records("meterReadings").single().getInt("energyKwh"))
        assertEquals("approved", store.find("productionStandards", "std_2")!!.getString("status"))
        assertEquals("خطأ تشغيل", store.find("plantAlerts", "alert_1")!!.getString("rootCause"))
        assertEquals("عطل", store.records("plantStops").single().getString("stopReason"))
    }

    @Test
    fun stockCorrectionAndReturns() {
        openQuick(all = true)
        open("تصحيح مخزون")
        pick("إطارات خردة")
        type("الكمية المصححة", "11500")
        // The message names the goods receipt that the correction applies to. Afterwards the stock
        // row for item_4 at site_1 must read 64500.
        save("تم تصحيح GRN-0050")
        assertEquals(64500.0, store.stockRow("site_1", "item_4").getDouble("qty"), 0.1)
        newDocument()
        open("مرتجع عميل")
        pick("DN-0001")
        pick("كربون أسود خام")
        type("كمية المرتجع", "100")
        save("تم تسجيل المرتجع CRN-0001")
        newDocument()
        open("مرتجع لمورد")
        pick("إطارات خردة")
        type("كمية المرتجع", "20000")
        // A return larger than the document's quantity is refused, so returns keeps only the
        // customer return.
        save("كمية المرتجع أكبر من كمية المستند")
        assertEquals(1, store.records("returns").size)
        assertEquals(8600.0, store.stockRow("site_1", "item_2").getDouble("qty"), 0.1)
    }

    @Test
    fun treasuryWalletsChequesAndApprovals() {
        openQuick(all = true)
        open("دفع من محفظة")
        rule.onNodeWithText("ورشة الصفا للخردة").performClick()
        type("المبلغ", "1000")
        save("تم دفع 1,000.00 ج.م من فودافون كاش")
        // Paying 1000.00 must leave the wallet at 400000 minor units, that is 4000.00.
        assertEquals(400000L, store.find("wallets", "wallet_1")!!.getLong("balanceMinor"))
        newDocument()
        open("تحصيل شيك")
        // The refused save leaves no result card, so the form's close icon is used to return home.
        save("الشيك لم يودع بعد")
        rule.onNodeWithContentDescription("إغلاق").performClick()
        rule.waitForText("عمليات سريعة")
        showAll()
        open("إيداع شيك")
        save("تم إيداع 1 شيك في البنك الأهلي المصري")
        assertEquals("deposited", store.find("cheques", "cheque_1")!!.getString("status"))
        newDocument()
        open("كشف حساب بنكي")
        // Two statement lines are typed into one field, separated by a newline.
        type("نص الكشف الممسوح", "إيداع 25000\nرسوم 15")
        save("تم رفع الكشف BST-0001")
        newDocument()
        open("الموافقات المعلقة")
        // Approval is given straight from the list, without the save button.
        rule.onNodeWithText("موافقة").performClick()
        rule.waitForText("تمت الموافقة")
        assertEquals("approved", store.find("pendingApprovals", "appr_1")!!.getString("status"))
    }

    @Test
    fun resultIsSharedAndANewDocumentStarts() {
        openQuick()
        open("تحصيل نقدية")
        rule.onNodeWithText("شركة النيل للأسمنت").performClick()
        type("المبلغ", "250")
        save("تم تحصيل 250.00 ج.م")
        // The share button starts a chooser, whose EXTRA_INTENT holds the send intent. Its text
        // must name the voucher RV-0002.
        rule.onNodeWithText("مشاركة المستند").performClick()
        val chooser = shadowOf(rule.activity.application).nextStartedActivity
        val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.contains("RV-0002"))
        rule.onNodeWithText("إصدار مستند جديد").performClick()
        rule.waitForText("عمليات سريعة")
        assertTrue(rule.isShown("بيع سريع"))
    }

    @Test
    fun completionListRequestsApproval() {
        openQuick()
        pick("محتاج استكمال")
        rule.waitForText("SO-0900")
        rule.onNodeWithText("طلب موافقة").performClick()
        rule.waitForText("طُلبت الموافقة")
        // Requesting approval updates the request's approvalStatus and adds a pending approval
        // that points back to it through sourceId.
        assertEquals("requested", store.find("onAccountRequests", "acc_1")!!.getString("approvalStatus"))
        assertTrue(store.records("pendingApprovals").any { it.optString("sourceId") == "acc_1" })
    }

    @Test
    fun offlineSaveIsQueued() {
        openQuick()
        open("تحصيل نقدية")
        rule.onNodeWithText("شركة النيل للأسمنت").performClick()
        type("المبلغ", "75")
        val vouchers = store.records("vouchers").size
        standIn.server.stop()
        save("حُفظت العملية في قائمة الانتظار (1)")
        // The count on screen is offlineQueueCount; the payment never reached the server.
        val vm = androidx.lifecycle.ViewModelProvider(rule.activity)[pro.zaldetra.m1.ui.AppViewModel::class.java]
        // The activity's ViewModelProvider returns the instance the screen already uses, so its
        // state reflects what was just shown.
        assertEquals(1, vm.uiState.value.offlineQueueCount)
        assertEquals(vouchers, store.records("vouchers").size)
    }
}
