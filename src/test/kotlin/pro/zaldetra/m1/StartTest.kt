package pro.zaldetra.m1

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The app's start: sign-in, the callback link, the signed-in shell, links and the dashboard. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val standIn = StandInRule()
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(rule)

    /**
     * Builds a sign-in callback link carrying the given query and delivers it to the running
     * activity.
     */
    private fun callback(query: String) = rule.deliver(Intent(Intent.ACTION_VIEW, Uri.parse("com.example.erp://oauth?$query")))

    @Test
    fun launchShowsProvidersAndServerUrl() {
        rule.waitForText("الدخول عبر Apple")
        assertTrue(rule.isShown(standIn.server.baseUrl))
        // Saving the server setting asks that server again for its providers.
        standIn.server.store.settings.getJSONObject("providers").put("apple", false)
        rule.onNodeWithText("حفظ الخادم").performClick()
        // That provider was turned off in the server's settings, so its button must disappear
        // after the refetch while the other stays.
        rule.waitUntil(10_000) { !rule.isShown("الدخول عبر Apple") }
        assertTrue(rule.isShown("الدخول عبر Google"))
    }

    @Test
    fun ownerSignsInAndSeesEveryTab() {
        // The company name is changed in the store before sign-in, so seeing it proves the shell
        // shows the name the server sends.
        standIn.server.store.find("companies", "comp_5")!!.put("name", "فيردانت للتدوير")
        rule.signIn(standIn)
        assertTrue(rule.isShown("فيردانت للتدوير"))
        rule.onNodeWithContentDescription("القائمة").performClick()
        assertTrue(rule.isShown("م. سامي عبد الرحمن"))
        assertTrue(rule.isShown("الصفقات والربحية"))
        assertTrue(rule.isShown("عمليات المصنع والتشغيل"))
    }

    @Test
    fun salesRepSeesOnlyItsTabs() {
        rule.signIn(standIn, "sales")
        rule.onNodeWithContentDescription("القائمة").performClick()
        assertTrue(rule.isShown("مندوبة مبيعات"))
        assertTrue(rule.isShown("أوامر التوريد والمبيعات"))
        // isShown is false both for absent items and for items off screen, so these two lines
        // assert that the role hides those tabs.
        assertFalse(rule.isShown("الصفقات والربحية"))
        assertFalse(rule.isShown("عمليات المصنع والتشغيل"))
    }

    @Test
    fun callbackErrorsShowTheirMessages() {
        rule.waitForText("الدخول عبر Google")
        callback("oauth_error=access_denied")
        rule.waitForText("access_denied")
        callback("request=sent")
        assertTrue(ShadowToast.getTextOfLatestToast().contains("طلب الانضمام"))
        callback("code=not-a-code")
        rule.waitForText("رمز الدخول غير صالح")
        assertTrue(rule.isShown("الدخول عبر Google"))
    }

    @Test
    fun callbackIsHandledOnceWhenTheScreenIsRecreated() {
        // rule.activity serves only as the context for the explicit intent. The scenario launches
        // a second activity with the link as its launch intent.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("com.example.erp://oauth?request=sent"), rule.activity, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(link).use { scenario ->
            rule.waitForToast("طلب الانضمام")
            // Toasts are cleared, so any toast after recreation is counted. Zero means the link in
            // the launch intent was not handled again.
            ShadowToast.reset()
            scenario.recreate()
            rule.waitForIdle()
            assertEquals(0, ShadowToast.shownToastCount())
        }
    }

    @Test
    fun linksOpenTheirTabOnlyOnTheBrandSite() {
        rule.signIn(standIn)
        rule.deliver(Intent(Intent.ACTION_VIEW, Uri.parse("http://verdant.example/deals")))
        // A plain-http link to the brand host, an https link to a host that only ends with the
        // brand's name, and a target extra naming another host must all leave the dashboard
        // summary in place.
        rule.deliver(Intent(Intent.ACTION_VIEW, Uri.parse("https://evilverdant.example/deals")))
        rule.deliver(Intent(Intent.ACTION_MAIN).putExtra(MainActivity.EXTRA_TARGET_URL, "https://other.example/hse"))
        assertTrue(rule.isShown("ملخص"))
        // An https link to a subdomain of the brand host opens the production orders tab from its
        // path.
        rule.deliver(Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.verdant.example/production-orders/7")))
        rule.waitUntil(10_000) { rule.isShown("أوامر الإنتاج والتشغيل") }
        // A target extra on a plain launch intent is followed when its host is the brand's.
        rule.deliver(Intent(Intent.ACTION_MAIN).putExtra(MainActivity.EXTRA_TARGET_URL, "https://verdant.example/hse"))
        assertTrue(rule.isShown("السلامة والصحة المهنية والبيئة (HSE)"))
    }

    @Test
    fun dashboardShowsRoleKpisAndQuickActions() {
        rule.signIn(standIn)
        assertTrue(rule.isShown("أوامر التوريد (المبيعات)"))
        rule.onNodeWithText("المالية والخزينة").performClick()
        assertTrue(rule.isShown("مركز الحسابات"))
    }

    @Test
    fun drawerAndBottomBarSwitchTabs() {
        rule.signIn(standIn)
        rule.onNodeWithContentDescription("القائمة").performClick()
        rule.onNodeWithText("ميزان بسكول خردة الإطارات").performScrollTo().performClick()
        // Waits until the drawer's header text leaves the screen, which shows the drawer has
        // closed, before checking the tab.
        rule.waitUntil(5_000) { !rule.isShown("الأنظمة والعمليات الأساسية") }
        assertTrue(rule.isShown("ميزان بسكول خردة الإطارات"))
        rule.onNodeWithText("ذكاء").performClick()
        assertTrue(rule.isShown("المستشار الذكي"))
    }
}
