package pro.zaldetra.m1

import android.bluetooth.BluetoothManager
import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pro.zaldetra.m1.data.ApiClient

/** Scrap weighbridge: purchase tickets, the yard (live scale, pass 1 / pass 2), Bluetooth, offline queue. */
@RunWith(RobolectricTestRunner::class)
class WeighbridgeTest {
    private val standIn = StandInRule()
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(rule)

    /**
     * The live scale header is waited for as the sign that the tab has loaded.
     */
    private fun openScale(user: String = "weighbridge") = rule.openFromDrawer(standIn, user, "ميزان بسكول خردة الإطارات", "RLT-400 المباشر")

    /**
     * Requiring the text-input action as well as the label keeps a plain label with the same text
     * from being typed into.
     */
    private fun type(label: String, text: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    /**
     * Every ticket uses 12000 kg loaded and 4000 kg empty, so each one nets 8000 kg.
     */
    private fun newTicket(plate: String) {
        rule.onNodeWithContentDescription("وزنة جديدة").performClick()
        type("رقم لوحة الشاحنة", plate)
        type("وزن القائمة (كجم)", "12000")
        type("وزن الفارغة (كجم)", "4000")
        rule.onNodeWithText("تسجيل التذكرة").performClick()
    }

    /**
     * single() fails the test unless the collection holds exactly one record.
     */
    private fun ticket(collection: String) = standIn.server.store.records(collection).single()

    @Test
    fun newTicketIsPricedByTheServerAndListed() {
        openScale()
        // 12,000 - 4,000 = 8,000 kg net; 2% impurity deducts 160 kg; 7,840 kg at 7,500 EGP/t.
        newTicket("ق ن ص 4821")
        rule.waitForText("SP-0001 • ق ن ص 4821")
        assertTrue(rule.isShown("القيمة: 58800.00 ج.م"))
        val t = ticket("scrapPurchases")
        assertEquals(8000, t.getInt("netKg"))
        assertEquals(160, t.getInt("deductionKg"))
        assertEquals(7840, t.getInt("payableKg"))
        // The amount is kept in minor units: 58,800.00 times 100.
        assertEquals(5_880_000L, t.getLong("amountMinor"))
        assertEquals("موردو خردة الإطارات (نقدي)", t.getString("supplier"))
    }

    @Test
    fun yardPass1ThenPass2WithTheLiveScale() {
        openScale()
        // No scale is paired here: the picker says so and its simulate button feeds the reading.
        rule.onNodeWithText("ربط RLT-400").performClick()
        rule.waitForText("لا توجد أجهزة بلوتوث مقترنة")
        rule.onNodeWithText("محاكاة وزن (14,850 كجم)").performClick()
        rule.waitForText("RLT-400 المباشر: 14850 كجم")
        assertEquals(14850, standIn.server.store.data.getJSONObject("liveScale").getInt("weightKg"))

        rule.onNodeWithText("وزن إجمالي").performClick()
        type("لوحة الشاحنة", "ر س ع 733")
        rule.onNodeWithText("تسجيل الوزنة الأولى").performClick()
        rule.waitForText("WB-0001 • ر س ع 733")
        // Pass 1 takes the live reading of 14850 kg together with the id of the device that gave
        // it.
        assertEquals(14850, ticket("yardTickets").getInt("pass1Kg"))
        assertEquals("rlt400_bt", ticket("yardTickets").getString("scaleDeviceId"))

        // Leaving at the entry weight is refused; the server's reason is shown.
        rule.onNodeWithText("وزنة الخروج").performClick()
        rule.onNodeWithText("إتمام ووزنة الخروج").performClick()
        // The scale still reads 14850 kg, which is not below the first pass, so the exit is
        // refused.
        rule.waitForText("وزن الخروج يجب أن يقل عن الوزنة الأولى")

        // The empty truck on the scale, then the exit weighing closes the ticket.
        standIn.server.store.data.put("liveScale", JSONObject().put("weightKg", 5200).put("stable", true).put("source", "rlt400_bt")
            .put("at", System.currentTimeMillis() / 1000))
        // Every refresh button on screen is tapped, so whichever one reloads the live reading is
        // included.
        rule.onAllNodesWithContentDescription("تحديث").fetchSemanticsNodes().indices.forEach {
            rule.onAllNodesWithContentDescription("تحديث")[it].performClick()
        }
        rule.waitForText("RLT-400 المباشر: 5200 كجم")
        rule.onNodeWithText("وزنة الخروج").performClick()
        rule.onNodeWithText("إتمام ووزنة الخروج").performClick()
        // 14850 less 5200 gives 9650 kg net, and the ticket leaves the open list once it is
        // completed.
        rule.waitUntil(10_000) { !rule.isShown("WB-0001 • ر س ع 733") }
        val t = ticket("yardTickets")
        assertEquals("completed", t.getString("status"))
        assertEquals(9650, t.getInt("netKg"))
    }

    @Test
    fun pairedScaleIsListedAndConnectingShowsItsStatus() {
        // The bonded device is set on the shadow adapter before the tab opens, so the picker lists
        // it by name and address.
        val manager = rule.activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val device = manager.adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName("BT578")
        shadowOf(manager.adapter).setBondedDevices(setOf(device))
        openScale()
        rule.onNodeWithText("ربط RLT-400").performClick()
        rule.onNodeWithText("BT578 (00:11:22:33:44:55)").performClick()
        rule.waitForText("متصل بالميزان BT578")
        assertTrue(rule.isShown("فصل بلوتوث"))
        rule.onNodeWithText("فصل بلوتوث").performClick()
        rule.waitForText("تم فصل الميزان")
    }

    @Test
    fun ticketMadeOfflineWaitsInTheQueueUntilFlushed() {
        openScale()
        val api = ApiClient.getInstance(rule.activity)
        val online = api.baseUrl
        // Sends to this address fail, so the ticket is queued and the sync button shows a count of
        // 1.
        api.baseUrl = "http://127.0.0.1:9"
        newTicket("م ط ر 1190")
        rule.waitForText("مزامنة الطابور (1)")
        assertTrue(standIn.server.store.records("scrapPurchases").isEmpty())

        // The stand-in answers nothing while its store is held, so the flush is still sending
        // when a second ticket is queued; that one waits for the next flush.
        api.baseUrl = online
        synchronized(standIn.server.store) {
            rule.onNodeWithText("مزامنة الطابور (1)").performClick()
            rule.waitUntil(10_000) { Thread.getAllStackTraces().keys.any { it.name == "HTTP-Dispatcher" && it.state == Thread.State.BLOCKED } }
            api.baseUrl = "http://127.0.0.1:9"
            newTicket("ق ن ا 2020")
            rule.waitForText("مزامنة الطابور (2)")
        }
        api.baseUrl = online
        // Once the monitor is released, the first flush finishes with one ticket sent and one
        // still queued.
        rule.waitForToast("تمت مزامنة 1 عملية، ومتبقٍ 1")
        rule.waitForText("SP-0001 • م ط ر 1190")
        // The ticket sent from the queue is priced the same as one sent online, 58,800.00.
        assertEquals(5_880_000L, ticket("scrapPurchases").getLong("amountMinor"))

        // The second flush sends the remaining ticket, after which the sync button with a count of
        // 1 is gone.
        rule.onNodeWithText("مزامنة الطابور (1)").performClick()
        rule.waitForText("SP-0002 • ق ن ا 2020")
        assertEquals("تمت مزامنة 1 عملية، ومتبقٍ 0", ShadowToast.getTextOfLatestToast())
        assertTrue(!rule.isShown("مزامنة الطابور (1)"))
    }
}
