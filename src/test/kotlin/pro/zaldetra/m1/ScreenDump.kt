/*
 * Walks the app from sign-in through the dashboard, the drawer, production orders and the team
 * tab, and dumps every window at each step. The semantics tree of each window root is printed as
 * indented text, and each window's view is drawn into a PNG. The roots come from Compose
 * semantics, one per window, so dialogs and sheets appear separately. The pixels come from the
 * window manager's list of root views, so the two lists are gathered apart.
 */
package pro.zaldetra.m1

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): starts the ERP stand-in, launches MainActivity under Robolectric as
 * a user would, prints the visible texts of every window (screen, dialogs, sheets) and writes a
 * PNG of each to app/target/screens/. Its name keeps it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenDump {
    private val standIn = StandInRule()
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(rule)

    private fun texts(node: SemanticsNode, depth: Int, out: StringBuilder, screen: androidx.compose.ui.geometry.Rect) {
        val b = node.boundsInWindow
        // Nodes wholly outside the window are skipped together with their children, so a closed
        // drawer and scrolled-away content stay out of the dump.
        if (b.right <= screen.left || b.left >= screen.right || b.bottom <= screen.top || b.top >= screen.bottom) return // off screen
        val c = node.config
        // Only properties that are set are kept, and a node with none prints nothing.
        val bits = listOfNotNull(
            c.getOrNull(SemanticsProperties.Text)?.joinToString("|") { it.text }?.let { "text=\"$it\"" },
            c.getOrNull(SemanticsProperties.EditableText)?.text?.let { "input=\"$it\"" },
            c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString("|")?.let { "desc=\"$it\"" },
            c.getOrNull(SemanticsProperties.Role)?.toString(),
            c.getOrNull(SemanticsProperties.TestTag)?.let { "tag=$it" },
        )
        // The position printed is relative to the root, as left,top in whole pixels.
        if (bits.isNotEmpty()) out.append("  ".repeat(depth)).append(bits.joinToString(" "))
            .append("  @").append(node.boundsInRoot.let { "${it.left.toInt()},${it.top.toInt()}" }).append('\n')
        // Children indent one level deeper only under a printed node, so unlabeled layout nodes
        // add no indentation.
        node.children.forEach { texts(it, if (bits.isEmpty()) depth else depth + 1, out, screen) }
    }

    private fun dump(name: String) {
        rule.waitForIdle()
        // atLeastOneRootRequired makes the fetch fail when no window is up.
        val roots = rule.onAllNodes(isRoot()).fetchSemanticsNodes(atLeastOneRootRequired = true)
        val sb = StringBuilder("=== screen '$name': ${roots.size} window(s)\n")
        roots.forEachIndexed { i, r -> sb.append("-- window $i\n"); texts(r, 1, sb, r.boundsInWindow) }
        println(sb)
        // A relative path, so the folder is created under the test's working directory.
        val dir = File("target/screens").apply { mkdirs() }
        // B: draw every window's decor view into a Bitmap (software canvas, real pixels in NATIVE mode)
        try {
            val views = windowRoots()
            // Each bitmap takes the view's laid-out size. A view of zero size makes createBitmap
            // throw, and the catch below prints that.
            views.forEachIndexed { i, v ->
                val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                // Filled with white first, so areas the window leaves transparent come out white
                // in the PNG.
                bmp.eraseColor(android.graphics.Color.WHITE)
                v.draw(android.graphics.Canvas(bmp))
                File(dir, "$name-window-$i.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("drawn: ${File(dir, "$name-window-$i.png").absolutePath} (${bmp.width}x${bmp.height})")
            }
        } catch (t: Throwable) { println("draw failed: $t") }
        // (compose-ui-test's captureToImage() times out under Robolectric here: it waits for a frame-commit /
        //  draw callback that never comes; View.draw into a Bitmap works, see above)
    }

    @Suppress("UNCHECKED_CAST")
    private fun windowRoots(): List<android.view.View> {
        // WindowManagerGlobal is a hidden platform class, so its singleton and its mViews list of
        // window root views are reached by reflection. The list is copied, so later window changes
        // do not alter it.
        val wmg = Class.forName("android.view.WindowManagerGlobal")
        val inst = wmg.getMethod("getInstance").invoke(null)
        val f = wmg.getDeclaredField("mViews").apply { isAccessible = true }
        return (f.get(inst) as List<android.view.View>).toList()
    }

    @Test
    fun walkThrough() {
        rule.waitForText("الدخول عبر Google")
        dump("1-sign-in")
        rule.signIn(standIn)
        dump("2-dashboard")
        rule.onNodeWithContentDescription("القائمة").performClick()
        dump("3-drawer")
        // The drawer item may lie below the drawer's visible part, so it is scrolled into view
        // before the click.
        rule.onNodeWithText("أوامر الإنتاج والتشغيل").performScrollTo().performClick()
        rule.waitForText("PO-2026-001")
        dump("4-production-orders")
        rule.onNodeWithText("تعاون").performClick()
        rule.waitForText("المفاعل ٢ بدأ التسخين")
        dump("5-team")
    }
}
