/*
 * Drives the advisor screen of MainActivity under Robolectric against the server held by
 * StandInRule, and checks each answer by the text it puts on screen. Every test signs in and opens
 * the advisor through openAdvisor. It then asks by typing, by tapping a suggestion, or by feeding
 * a recognizer result back through the activity's shadow. Some tests change the server's store
 * before or during the run. The read-aloud tests give ShadowMediaPlayer a media info provider so
 * that any audio source can prepare.
 */
package pro.zaldetra.m1

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** The advisor: typed, suggested and spoken questions answered from the store, role limits and read-aloud. */
@RunWith(RobolectricTestRunner::class)
class AdvisorTest {
    private val standIn = StandInRule()
    private val rule = createAndroidComposeRule<MainActivity>()

    /**
     * StandInRule is the outer rule, so it is set up before the activity rule launches
     * MainActivity and torn down after the activity closes.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(rule)

    private fun openAdvisor() {
        rule.signIn(standIn)
        rule.onNodeWithText("ذكاء").performClick()
        // Waiting for a suggestion's text shows that the advisor has finished loading before any
        // test asks a question.
        rule.waitForText("ما هي قيمة المخزون المتبقي؟")
    }

    /**
     * hasSetTextAction has to match a single editable node, because onNode fails when several
     * nodes match.
     */
    private fun ask(question: String) {
        rule.onNode(hasSetTextAction()).performTextInput(question)
        rule.onNodeWithContentDescription("إرسال").performClick()
    }

    @Test
    fun typedQuestionIsAnsweredFromTheDeals() {
        // 5,200,000 in revenueMinor is the 52,000 the comment below counts. It is written before
        // sign-in, so the first answer already sees it.
        standIn.server.store.find("deals", "deal_2")!!.put("revenueMinor", 5200000)
        openAdvisor()
        ask("كم الربح هذا العام؟")
        // 16,300 from the tyres and 16,000 from the carbon once its revenue is 52,000.
        rule.waitForText("إجمالي ربح الصفقات 32,300.00 ج.م")
        // The asked question stays on screen next to its answer.
        assertTrue(rule.isShown("كم الربح هذا العام؟"))
    }

    @Test
    fun suggestionChipAsksItsQuestion() {
        openAdvisor()
        rule.onNodeWithText("ما هي قيمة المخزون المتبقي؟").performClick()
        rule.waitForText("قيمة المخزون المتبقي من الصفقات 12,800.00 ج.م.")
    }

    @Test
    fun voiceResultIsAskedAndAMissingRecogniserShowsTheBanner() {
        openAdvisor()
        rule.onNodeWithContentDescription("الإدخال الصوتي").performClick()
        val shadow = shadowOf(rule.activity)
        // The microphone tap must have started the speech recognizer for a result, and the shadow
        // returns that request so it can be answered.
        val request = shadow.nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.action)
        val spoken = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("كم إجمالي إيرادات ومصروفات الفترة؟"))
        // receiveResult hands the spoken text back as if the recognizer had answered. It runs on
        // the UI thread, where activity callbacks belong.
        rule.runOnUiThread { shadow.receiveResult(request.intent, Activity.RESULT_OK, spoken) }
        rule.waitForText("إيرادات الصفقات 86,000.00 ج.م، ومصروفاتها 3,500.00 ج.م.")

        // checkActivities(true) makes Robolectric refuse to start an activity that nothing
        // resolves. The second tap therefore finds no recognizer, and the app shows its banner
        // instead.
        shadowOf(rule.activity.application).checkActivities(true)
        rule.onNodeWithContentDescription("الإدخال الصوتي").performClick()
        rule.waitForText("ميزة التعرف الصوتي غير متوفرة على هذا الجهاز")
    }

    @Test
    fun questionOutsideTheRoleIsBlocked() {
        openAdvisor()
        ask("كم إجمالي الرواتب؟")
        // A salary question falls outside the signed-in role, so it gets both an inline warning
        // and a role-permission notice.
        rule.waitForText("خارج صلاحيات دورك")
        assertTrue(rule.isShown("تنبيه صلاحيات الدور الوظيفي"))
    }

    @Test
    fun readAloudPlaysTheServersAudioOrShowsItsFailure() {
        // MediaInfo(2_000, 0) gives every source a two-second duration and no preparation delay,
        // so playback can start at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2_000, 0) }
        openAdvisor()
        rule.onNodeWithText("ما هي قيمة المخزون المتبقي؟").performClick()
        rule.waitForText("12,800.00")
        rule.onAllNodesWithText("تشغيل صوتي").onFirst().performClick()
        // The play label turning into the stop label shows that the player started.
        rule.waitForText("إيقاف")
        rule.onNodeWithText("إيقاف").performClick()

        // The setting is changed while the screen stays open, so the failure text must come from
        // the next read-aloud request.
        standIn.server.store.settings.put("ttsEnabled", false)
        rule.onAllNodesWithText("تشغيل صوتي").onFirst().performClick()
        rule.waitForText("خدمة تحويل النص إلى صوت غير متاحة حالياً")
    }

    @Test
    fun onlyTheLastTappedReplyPlays() {
        val players = mutableListOf<ShadowMediaPlayer>()
        // The create listener collects every player that is made, so the count below covers both
        // taps.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2_000, 0) }
        openAdvisor()
        rule.onNodeWithText("ما هي قيمة المخزون المتبقي؟").performClick()
        rule.waitForText("12,800.00")
        rule.onNodeWithText("كم إجمالي إيرادات ومصروفات الفترة؟").performClick()
        rule.waitForText("86,000.00")
        // The stand-in answers nothing while its store is held, so both fetches are on their way.
        synchronized(standIn.server.store) {
            // Indexes 0 and 1 are the two replies' play buttons, in screen order.
            rule.onAllNodesWithText("تشغيل صوتي")[0].performClick()
            rule.onAllNodesWithText("تشغيل صوتي")[1].performClick()
        }
        rule.waitForText("إيقاف")
        // Once the lock is released and both fetches finish, only one of the collected players may
        // be left started.
        assertEquals(1, players.count { it.state == ShadowMediaPlayer.State.STARTED })
    }
}
