package pro.zaldetra.m1

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import pro.zaldetra.m1.data.ApiClient
import pro.zaldetra.m1.stub.ErpServer
import java.net.HttpURLConnection
import java.net.URL

/**
 * Starts the ERP stand-in before the activity and points the app's server setting at it, as a
 * user would on the sign-in screen. Robolectric keeps statics across tests, so the client
 * singleton left by an earlier test is dropped first.
 */
class StandInRule : ExternalResource() {
    lateinit var server: ErpServer

    override fun before() {
        server = ErpServer().start()
        ApiClient::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        ApiClient.getInstance(ApplicationProvider.getApplicationContext<Context>()).baseUrl = server.baseUrl
    }

    override fun after() = server.stop()

    /** What the provider's page answers: the callback link it redirects the browser to. */
    fun providerRedirect(pageUrl: String): Uri {
        val conn = URL(pageUrl).openConnection() as HttpURLConnection
        conn.instanceFollowRedirects = false
        return Uri.parse(conn.getHeaderField("Location")).also { conn.disconnect() }
    }
}

/**
 * Signs in as a new user does: the provider button opens the stand-in's page, which sends the
 * browser back to the app's callback link with a code for the chosen seed user.
 */
fun AndroidComposeTestRule<*, MainActivity>.signIn(standIn: StandInRule, username: String = "owner") {
    waitForText("الدخول عبر Google")
    onNode(androidx.compose.ui.test.hasText("الدخول عبر Google")).performClick()
    val page = org.robolectric.Shadows.shadowOf(activity.application).nextStartedActivity.data.toString()
    deliver(Intent(Intent.ACTION_VIEW, standIn.providerRedirect("$page?user=$username")))
    waitForText("لوحة التحكم")
}

/**
 * Hands a link to the running activity the way the system re-delivers one to a singleTop activity.
 * ActivityScenario knows its activity by the launch intent, so that one is put back afterwards.
 */
fun AndroidComposeTestRule<*, MainActivity>.deliver(intent: Intent) {
    runOnUiThread {
        val launch = activity.intent
        MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
            .apply { isAccessible = true }.invoke(activity, intent)
        activity.intent = launch
    }
    waitForIdle()
}

fun AndroidComposeTestRule<*, MainActivity>.waitForText(text: String, timeoutMillis: Long = 10_000) =
    waitUntil(timeoutMillis) { onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

/** True when a node with this text lies on screen (the closed drawer's items lie off it). */
fun AndroidComposeTestRule<*, MainActivity>.isShown(text: String): Boolean {
    waitForIdle()
    val width = activity.window.decorView.width
    return onAllNodes(androidx.compose.ui.test.hasText(text), useUnmergedTree = true).fetchSemanticsNodes()
        .any { it.boundsInWindow.left >= 0f && it.boundsInWindow.right <= width && it.boundsInWindow.width > 0f }
}

/** Signs in and opens a tab from the drawer by one of its item's texts, once its first text shows. */
fun AndroidComposeTestRule<*, MainActivity>.openFromDrawer(standIn: StandInRule, username: String, drawerText: String, firstText: String) {
    signIn(standIn, username)
    openDrawer(drawerText, firstText)
}

fun AndroidComposeTestRule<*, MainActivity>.openDrawer(drawerText: String, firstText: String) {
    onNode(androidx.compose.ui.test.hasContentDescription("القائمة")).performClick()
    onNode(androidx.compose.ui.test.hasText(drawerText)).performScrollTo().performClick()
    // The closing drawer's scrim would take the next tap.
    waitUntil(5_000) { !isShown("عمليات المصنع والتشغيل") }
    waitForText(firstText)
}

/** Waits for a toast with this text; fetching the nodes lets the main looper run, which shows it. */
fun AndroidComposeTestRule<*, MainActivity>.waitForToast(text: String) = waitUntil(10_000) {
    onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes()
    org.robolectric.shadows.ShadowToast.getTextOfLatestToast()?.contains(text) == true
}
