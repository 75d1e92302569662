/*
 * Checks the maintenance screen as the maintenance user. It creates a work order for a chosen
 * machine, closes the open order with its downtime, and posts meter readings. A meter reading must
 * not go below the last one. Each step is checked on screen and in the standIn server's store,
 * which keeps work orders by status and machines by runtimeHours.
 */
package pro.zaldetra.m1

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Maintenance: machines, plans and work orders; create and close an order; a machine's meter. */
@RunWith(RobolectricTestRunner::class)
class MaintenanceTest {
    private val standIn = StandInRule()
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(rule)

    /**
     * Unlike a substring match, this needs the field's text to equal the label exactly.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    private fun openMaintenance() = rule.openFromDrawer(standIn, "maintenance", "الصيانة الدورية وأوامر الشغل", "مفاعل التحلل R1 (R-01)")

    @Test
    fun newWorkOrderIsCreatedForTheChosenMachine() {
        openMaintenance()
        // A seeded plan that falls every 30 days is already due.
        assertTrue(rule.isShown("فحص عزل المفاعل — كل 30 يوم • مستحقة الآن"))
        rule.onNodeWithText("أمر شغل جديد").performClick()
        // Choosing the shredder by its name must set the order's assetId to mach_2.
        rule.onNodeWithText("مفرمة الإطارات S1").performClick()
        field("عنوان العطل أو المهمة").performTextInput("استبدال سكاكين المفرمة")
        rule.onNodeWithText("إنشاء الأمر").performClick()
        // WO-0001 shows that the new order gets the first number.
        rule.waitForText("WO-0001 • استبدال سكاكين المفرمة")
        val o = standIn.server.store.records("workOrders").last()
        assertEquals("mach_2", o.getString("assetId"))
        assertEquals("open", o.getString("status"))
    }

    @Test
    fun closingAnOpenOrderRecordsItsDowntime() {
        openMaintenance()
        // onNodeWithText needs exactly one match, so this relies on a single close button, the one
        // for the open order wo_1.
        rule.onNodeWithText("إغلاق").performClick()
        field("مدة التوقف (دقيقة)").performTextInput("45")
        rule.onNodeWithText("تأكيد الإغلاق").performClick()
        rule.waitForText("توقف 45 دقيقة")
        val o = standIn.server.store.find("workOrders", "wo_1")!!
        assertEquals("completed", o.getString("status"))
        assertEquals(45, o.getInt("downtimeMinutes"))
    }

    @Test
    fun meterReadingUpdatesTheMachineAndRefusesAnyDecrease() {
        openMaintenance()
        // Index 1 picks the second machine's meter button, which is the shredder mach_2 checked
        // below.
        rule.onAllNodesWithText("قراءة العداد")[1].performClick()
        field("ساعات التشغيل الحالية").performTextInput("1010")
        rule.onNodeWithText("حفظ القراءة").performClick()
        // Past 1,000 hours the shredder's oil-change plan falls due.
        rule.waitForText("العداد: 1010.0 ساعة")
        assertTrue(rule.isShown("تغيير زيت المفرمة — كل 250.0 ساعة تشغيل • مستحقة الآن"))

        rule.onAllNodesWithText("قراءة العداد")[1].performClick()
        field("ساعات التشغيل الحالية").performTextInput("900")
        rule.onNodeWithText("حفظ القراءة").performClick()
        // 900 is below the saved 1010, so the reading is refused and runtimeHours stays at 1010.0.
        rule.waitForText("قراءة العداد أقل من القراءة السابقة")
        assertEquals(1010.0, standIn.server.store.find("machines", "mach_2")!!.getDouble("runtimeHours"), 0.0)
    }
}
