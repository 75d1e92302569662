/*
 * Robolectric UI tests that launch MainActivity against the outer rule's server. They drive the
 * Compose tree through visible Arabic labels and content descriptions, then check both the screen
 * and the server's record store. RuleChain runs the StandInRule outside the compose rule, so the
 * server is ready before the activity launches and is still there when it closes. Small helpers
 * type into labelled fields, open drawer entries, and take the next Intent the app started from
 * Robolectric's shadow application.
 */
package pro.zaldetra.m1

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pro.zaldetra.m1.data.ApiClient

/** Account and shell: join request, logout, company info, notifications, roles, update, refresh. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val standIn = StandInRule()
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(rule)

    /**
     * These are getters rather than stored values, so each use reads the server store and the
     * ApiClient instance current at that moment.
     */
    private val store get() = standIn.server.store
    private val api get() = ApiClient.getInstance(ApplicationProvider.getApplicationContext<Context>())

    /**
     * Matches the one node that both accepts text input and carries the label, scrolls it into
     * view, then types.
     */
    private fun type(label: String, text: String) =
        rule.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextInput(text)

    /**
     * Opens the drawer from its menu button, then scrolls to and taps the entry whose text
     * contains title. That match must be unique or the lookup fails.
     */
    private fun openDrawerItem(title: String) {
        rule.onNodeWithContentDescription("القائمة").performClick()
        rule.onNodeWithText(title, substring = true).performScrollTo().performClick()
    }

    /**
     * Each call removes and returns the next recorded start, so calls must follow the taps in the
     * same order.
     */
    private fun nextStarted(): Intent = shadowOf(rule.activity.application).nextStartedActivity

    @Test
    fun joinRequestFromSignInShowsServerMessage() {
        rule.waitForText("الدخول عبر Google")
        rule.onNodeWithText("طلب انضمام جديد").performScrollTo().performClick()
        type("الاسم الكامل", "ريم عادل")
        type("البريد الإلكتروني", "reem@verdant.example")
        type("كلمة المرور", "s3cret!")
        type("الوظيفة المطلوبة", "محاسبة")
        rule.onNodeWithText("إرسال الطلب").performScrollTo().performClick()
        // The form closing marks that the request has finished; only then are the toast and the
        // stored record checked.
        rule.waitUntil(10_000) { !rule.isShown("إرسال الطلب") }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("REQ-0001"))
        // single also asserts that exactly one request was stored.
        val req = store.records("registerRequests").single()
        assertEquals("ريم عادل", req.getString("name"))
        assertEquals("محاسبة", req.getString("requestedJob"))
        assertEquals("pending", req.getString("status"))
    }

    @Test
    fun joinRequestWithoutNameShowsTheRefusal() {
        rule.waitForText("الدخول عبر Google")
        rule.onNodeWithText("طلب انضمام جديد").performScrollTo().performClick()
        type("البريد الإلكتروني", "x@verdant.example")
        type("كلمة المرور", "pw")
        rule.onNodeWithText("إرسال الطلب").performScrollTo().performClick()
        // The name field is left empty here. The refusal must show while the form stays open, and
        // nothing may reach the store.
        rule.waitForText("الاسم مطلوب")
        assertTrue(rule.isShown("إرسال الطلب"))
        assertTrue(store.records("registerRequests").isEmpty())
    }

    private fun withDeviceToken(token: String) {
        // Seeds both sides of a push registration: a server record for user_1, and the same token
        // in the zaldetra_api preferences under device_token. commit writes synchronously, so the
        // value is stored before the next step runs.
        store.add("deviceTokens", JSONObject().put("token", token).put("userId", "user_1"), "dt")
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("zaldetra_api", Context.MODE_PRIVATE)
            .edit().putString("device_token", token).commit()
    }

    @Test
    fun logoutFromTopBarAsksThenRemovesTokenAndSession() {
        withDeviceToken("push-1")
        rule.signIn(standIn)
        rule.onNodeWithContentDescription("المزيد").performClick()
        // The first pass cancels the confirmation and checks that the token survived, which ties
        // the removal to confirming.
        rule.onNodeWithText("إلغاء").performClick()
        assertFalse(rule.isShown("هل تريد إنهاء الجلسة والرجوع لشاشة تسجيل الدخول؟"))
        assertTrue(store.records("deviceTokens").isNotEmpty())
        rule.onNodeWithContentDescription("المزيد").performClick()
        // Restricted to a clickable node inside a dialog, so it cannot hit another node with the
        // same text.
        rule.onNode(hasText("تسجيل الخروج") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        rule.waitForText("الدخول عبر Google")
        assertTrue(store.records("deviceTokens").isEmpty())
        assertNull(api.savedDeviceToken)
        assertNull(api.authToken)
    }

    @Test
    fun logoutFromDrawerEndsTheSession() {
        withDeviceToken("push-2")
        rule.signIn(standIn)
        openDrawerItem("إنهاء الجلسة")
        rule.waitForText("الدخول عبر Google")
        assertTrue(store.records("deviceTokens").isEmpty())
        assertNull(api.authToken)
        assertFalse(rule.isShown("لوحة التحكم"))
    }

    @Test
    fun logoutGoesOnWhenServerNoLongerKnowsTheToken() {
        withDeviceToken("push-3")
        // Removes the server's token record before sign-in, so the logout's delete finds nothing
        // to remove.
        store.list("deviceTokens").remove(0)
        rule.signIn(standIn)
        openDrawerItem("إنهاء الجلسة")
        rule.waitForText("الدخول عبر Google")
        // The server's 404 still drops the saved token, so the next logout does not retry it.
        assertNull(api.savedDeviceToken)
        assertNull(api.authToken)
    }

    @Test
    fun companyInfoShowsBrandingAndStartsContacts() {
        // The phone number and English name are set before sign-in so the company sheet loads
        // them.
        store.find("companies", "comp_5")!!.put("phone", "+20 111 222 3333").put("nameEn", "Verdant Recycling")
        rule.signIn(standIn)
        rule.onNodeWithText("ف").performClick()
        rule.waitForText("بيانات الهوية والتواصل الرسمية")
        assertTrue(rule.isShown("Verdant Recycling"))
        rule.onNodeWithText("اتصال").performClick()
        // The phone number goes into the tel: URI unchanged, spaces included.
        nextStarted().let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:+20 111 222 3333", it.data.toString()) }
        rule.onNodeWithText("مراسلة").performClick()
        // The mail address is not set by this test; it comes from the record already held for
        // comp_5.
        nextStarted().let { assertEquals(Intent.ACTION_SENDTO, it.action); assertEquals("mailto:info@verdant.example", it.data.toString()) }
        // With no mail app on the device the tap does nothing, and the sheet stays.
        shadowOf(rule.activity.application).checkActivities(true)
        rule.onNodeWithText("مراسلة").performClick()
        // Turned off again so that later starts are recorded without needing a resolving activity.
        shadowOf(rule.activity.application).checkActivities(false)
        rule.onNodeWithText("فتح الدليل").performScrollTo().performClick()
        assertEquals(Intent.ACTION_VIEW, nextStarted().action)
        rule.onNodeWithContentDescription("إغلاق").performClick()
        // Waiting for the sheet to close before reopening it from the drawer shows that both entry
        // points open the same sheet.
        rule.waitUntil(5_000) { !rule.isShown("بيانات الهوية والتواصل الرسمية") }
        openDrawerItem("بيانات وسجل")
        rule.waitForText("بيانات الهوية والتواصل الرسمية")
    }

    @Test
    fun notificationsSheetFiltersByChips() {
        rule.signIn(standIn)
        rule.onNodeWithContentDescription("القائمة").performClick()
        // Waiting for the unread count in the drawer confirms that notifications have loaded
        // before the sheet is opened.
        rule.waitForText("3 جديد")
        rule.onNodeWithText("مركز التنبيهات والاعتمادات").performScrollTo().performClick()
        rule.waitForText("ارتفاع ضغط المفاعل R1")
        assertTrue(rule.isShown("تم تسليم شحنة مصانع الدلتا"))
        rule.onNodeWithText("الاعتمادات (2)").performClick()
        // Each chip is checked both ways: an item outside its category disappears, and an item
        // inside it stays or returns.
        rule.waitUntil(5_000) { !rule.isShown("ارتفاع ضغط المفاعل R1") }
        assertTrue(rule.isShown("إذن صرف كربون أسود بانتظار الاعتماد"))
        rule.onNodeWithText("عاجل").performClick()
        rule.waitUntil(5_000) { rule.isShown("ارتفاع ضغط المفاعل R1") }
        assertFalse(rule.isShown("إذن صرف كربون أسود بانتظار الاعتماد"))
    }

    @Test
    fun roleSwitcherChangesRoleAndTabs() {
        // Signs in with the sales role, whose drawer section is checked before and after the
        // switch.
        rule.signIn(standIn, "sales")
        rule.onNodeWithContentDescription("القائمة").performClick()
        rule.onNodeWithContentDescription("تبديل الدور").performClick()
        rule.waitForText("أوامر الإنتاج والجودة والصيانة")
        rule.onNodeWithText("مدير المصنع").performClick()
        rule.waitUntil(10_000) { !rule.isShown("أوامر الإنتاج والجودة والصيانة") }
        // The switch is checked on the server's user record as well as in the redrawn drawer.
        assertEquals("PLANT_MANAGER", store.find("users", "user_2")!!.getString("role"))
        rule.onNodeWithContentDescription("القائمة").performClick()
        rule.waitForText("عمليات المصنع والتشغيل")
        assertTrue(rule.isShown("مدير المصنع"))
        assertFalse(rule.isShown("أوامر التوريد والمبيعات"))
    }

    @Test
    fun checkForUpdateOffersNewerBuild() {
        // A release one version code above the running build, so the app treats it as newer.
        store.list("appReleases").put(JSONObject().put("versionCode", BuildConfig.VERSION_CODE + 1).put("versionName", "1.4.0")
            .put("downloadUrl", "https://downloads.example/erp-1.4.0.apk"))
        rule.signIn(standIn)
        openDrawerItem("التحقق من التحديثات")
        rule.waitForText("الإصدار 1.4.0 جاهز للتنزيل")
        // Later only dismisses the dialog; opening the check again offers the same release.
        rule.onNodeWithText("Later").performClick()
        rule.waitUntil(5_000) { !rule.isShown("تحديث جديد متاح") }
        openDrawerItem("التحقق من التحديثات")
        rule.waitForText("تحديث جديد متاح")
        rule.onNodeWithText("Update Now").performClick()
        // Update Now starts a view of the release's download URL exactly as stored.
        assertEquals("https://downloads.example/erp-1.4.0.apk", nextStarted().data.toString())
        // With no app to open the link, the tap only closes the dialog.
        openDrawerItem("التحقق من التحديثات")
        rule.waitForText("تحديث جديد متاح")
        // With checkActivities on, nothing resolves the link, and the dialog must still close.
        shadowOf(rule.activity.application).checkActivities(true)
        rule.onNodeWithText("Update Now").performClick()
        rule.waitUntil(5_000) { !rule.isShown("تحديث جديد متاح") }
    }

    @Test
    fun checkForUpdateOnLatestShowsToast() {
        rule.signIn(standIn)
        openDrawerItem("التحقق من التحديثات")
        // The toast is shown from the main looper, which only idling advances.
        rule.waitUntil(10_000) { rule.waitForIdle(); ShadowToast.getTextOfLatestToast() != null }
        assertEquals("أنت تستخدم أحدث إصدار من التطبيق", ShadowToast.getTextOfLatestToast())
        assertFalse(rule.isShown("تحديث جديد متاح"))
    }

    @Test
    fun refreshReloadsNotificationsCount() {
        rule.signIn(standIn)
        // The sign-in's own load lands first (the bell's badge), so it can't overwrite the refresh.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("3").fetchSemanticsNodes().isNotEmpty() }
        // A fourth unread notification, added after the first load, so only the refresh can bring
        // the count to 4.
        store.add("notifications", JSONObject().put("title", "طلب شراء جديد").put("category", "APPROVALS").put("isUnread", true), "ntf")
        rule.onNodeWithContentDescription("تحديث").performClick()
        rule.onNodeWithContentDescription("القائمة").performClick()
        rule.waitForText("4 جديد")
    }
}
