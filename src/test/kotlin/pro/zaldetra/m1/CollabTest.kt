/*
 * Drives the team collaboration tab of MainActivity against the server held by StandInRule.
 * openCollab signs in as the owner or the store role and waits for a seeded message before a test
 * acts. Tests click channels, operation cards, document search, direct chats and calls, then check
 * the effect in the teamMessages, teamChannels and calls records through the store property.
 * Incoming calls are planted straight into the calls collection and picked up with the refresh
 * button. Camera and microphone permissions are granted through the application's shadow.
 */
package pro.zaldetra.m1

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Team collaboration: channels, messages and their cards, documents, direct chats and calls. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class CollabTest {
    private val standIn = StandInRule()
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(rule)

    /**
     * This is a getter rather than a stored value, so each use reads the server's store as it is
     * at that moment.
     */
    private val store get() = standIn.server.store

    /**
     * The seeded message is waited for so that the channel list and the feed have loaded before
     * any click.
     */
    private fun openCollab(username: String = "owner") {
        rule.signIn(standIn, username)
        rule.onNodeWithText("تعاون").performClick()
        rule.waitForText("المفاعل ٢ بدأ التسخين")
    }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * Throws if the message is missing or has no operation object, so it is only used on seeded
     * operation messages.
     */
    private fun operation(id: String): JSONObject = store.find("teamMessages", id)!!.getJSONObject("operation")

    private fun grantCameraAndMicrophone() =
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

    @Test
    fun channelsFilterAndSendingAMessage() {
        openCollab()
        assertTrue(rule.isShown("الإدارة العليا"))
        click("أوامر الشراء (PO)")
        // A message from another channel vanishing marks the filter as applied before the
        // assertions read the feed.
        rule.waitUntil(5_000) { !rule.isShown("المفاعل ٢ بدأ التسخين") }
        assertTrue(rule.isShown("أمر شراء الإطارات الخردة بانتظار الاعتماد"))
        assertFalse(rule.isShown("وصلت حمولة الإطارات، بانتظار إذن الاستلام"))
        click("الكل")
        click("المشتريات والتوريد")
        rule.waitForText("عروض أسعار الموردين للربع القادم")
        rule.onNode(hasSetTextAction()).performTextInput("تم استلام العروض")
        rule.onNodeWithContentDescription("إرسال").performClick()
        rule.waitForText("تم استلام العروض")
        // The sent message is the last record, written with the selected channel and with user_1,
        // the owner's id.
        val sent = store.records("teamMessages").last()
        assertEquals("purchases", sent.getString("channelId"))
        assertEquals("user_1", sent.getString("senderId"))
    }

    @Test
    fun bubblesDrawVoiceImageAndVideo() {
        val photo = android.net.Uri.parse("content://media/external/images/media/41")
        // The photo URI is given 64 zero bytes, so opening it through the content resolver
        // succeeds when the image bubble loads.
        shadowOf(androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>().contentResolver)
            .registerInputStream(photo, java.io.ByteArrayInputStream(ByteArray(64)))
        openCollab()
        // The image bubble has no text, so it is found by its content description.
        rule.waitUntil(10_000) { rule.onAllNodes(androidx.compose.ui.test.hasContentDescription("حمولة الشاحنة")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(rule.isShown("0:07"))
        rule.onNodeWithContentDescription("تشغيل الملاحظة الصوتية").performClick()
        rule.waitForText("قيد التشغيل...")
        // The clip bubble opens a player with a close button, and the button must disappear again
        // after closing.
        click("مقطع 0:18")
        rule.waitForText("إغلاق المشغل")
        click("إغلاق المشغل")
        rule.waitUntil(5_000) { !rule.isShown("إغلاق المشغل") }
    }

    @Test
    fun ownerApprovesOpensPrintsAndSignsOperationCards() {
        openCollab()
        click("أوامر الشراء (PO)")
        rule.waitUntil(5_000) { !rule.isShown("المفاعل ٢ بدأ التسخين") }
        // The card's figures come from the purchase order: 20,000 kg at 1.50.
        assertTrue(rule.isShown("30,000.00 ج.م"))
        click("اعتماد")
        rule.waitForText("● معتمّد رسمي")
        // The approval is stored on the message's operation object, not only shown on the card.
        assertEquals("approved", operation("msg_5").getString("status"))
        click("فتح المستند")
        rule.waitForText("أمر شراء PO-0001")
        assertTrue(rule.isShown("مدفوع جزئياً"))
        click("إغلاق")
        click("طباعة")
        rule.waitForText("طباعة إيصال PO PO-0001")
        // Merging the invoices into a PDF sends the print job, which is reported by a toast.
        click("دمج الفواتير داخل ملف PDF")
        rule.waitForToast("تم إرسال أمر الطباعة")
        click("توقيع")
        // The recipient field is picked by its label, because the signing dialog has more than one
        // editable field.
        rule.onNode(hasSetTextAction() and hasText("اسم المستلم")).performTextInput("سعيد السائق")
        click("حفظ الإمضاء الإلكتروني للمسؤول")
        rule.waitForText("توقيع المستلم/السائق: سعيد السائق")
        // The stored signer only has to start with the typed name. The write is polled for because
        // it can land after the screen already shows the signature.
        rule.waitUntil(10_000) { operation("msg_5").optString("signedBy").startsWith("سعيد السائق") }
    }

    @Test
    fun aRoleThatMayNotDecideAsksInsteadAndIsRefused() {
        // The store role's channel list leaves out top management, and decisions on purchase
        // orders belong to the owner.
        openCollab("store")
        assertFalse(rule.isShown("الإدارة العليا"))
        click("أوامر الشراء (PO)")
        rule.waitForText("الإجراء من اختصاص: المالك العام")
        // Asking for the action posts a request that names both the asking user and the owner.
        click("طلب إجراء")
        rule.waitForText("طلب عادل فتحي الإجراء من المالك العام")
        click("اعتماد")
        // Approving is refused with a toast, and the stored status stays pending.
        rule.waitForToast("هذا الإجراء من اختصاص المالك العام")
        assertEquals("pending", operation("msg_5").getString("status"))
        // Receiving is anyone's; a rejected operation can't be received.
        click("الاستلام (GRN)")
        rule.waitForText("وصلت حمولة الإطارات")
        click("رفض")
        rule.waitForText("● مرفوض")
        click("إرسال / استلام")
        rule.waitForToast("لا يمكن استلام عملية مرفوضة")
        assertEquals("rejected", operation("msg_6").getString("status"))
    }

    @Test
    fun pickedDocumentIsAttachedToTheMessage() {
        openCollab()
        rule.onNodeWithContentDescription("إرفاق مستند").performClick()
        rule.onNode(hasSetTextAction() and hasText("رقم المستند أو نوعه")).performTextInput("PO-0002")
        click("بحث")
        rule.waitForText("أمر شراء PO-0002")
        // The row is matched by substring because it carries more text than the document title.
        rule.onNode(hasText("أمر شراء PO-0002", substring = true)).performClick()
        rule.waitForText("مرفق: أمر شراء PO-0002")
        rule.onNodeWithContentDescription("إرسال").performClick()
        rule.waitForText("عرض المستند")
        // The sent message's card carries the id of the picked document.
        assertEquals("po_2", store.records("teamMessages").last().getJSONObject("card").getString("docId"))
    }

    @Test
    fun directChatAndDirectoryStartAChatForTheAllowedRoles() {
        openCollab()
        rule.onNodeWithContentDescription("مراسلة مباشرة").performClick()
        click("عادل فتحي")
        // Three conditions must hold before typing: the direct channel exists in the store, the
        // previous feed has gone, and no loading indicator remains. Together they make sure the
        // message goes to the new chat.
        rule.waitUntil(10_000) {
            store.find("teamChannels", "dm_user_1_user_4") != null && !rule.isShown("المفاعل ٢ بدأ التسخين") &&
                rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
        }
        rule.onNode(hasSetTextAction()).performTextInput("راجع المخزون")
        // assertIsEnabled fails the test outright if the send button is still disabled, rather
        // than letting the click do nothing.
        rule.onNodeWithContentDescription("إرسال").assertIsEnabled().performClick()
        // The channel id joins the two user ids with the lower one first. Here that is the owner
        // user_1 with user_4; in the next test user_4 starting a chat with user_3 gives
        // dm_user_3_user_4.
        rule.waitUntil(10_000) { store.records("teamMessages").last().optString("channelId") == "dm_user_1_user_4" }
    }

    @Test
    fun storeKeeperHasTheDirectoryButNoDirectMessaging() {
        openCollab("store")
        // The store role has no direct-message button, yet the directory still starts a chat.
        assertTrue(rule.onAllNodes(androidx.compose.ui.test.hasContentDescription("مراسلة مباشرة")).fetchSemanticsNodes().isEmpty())
        rule.onNodeWithContentDescription("دليل التواصل والاختصاصات").performClick()
        click("خالد منصور")
        rule.waitUntil(10_000) { store.find("teamChannels", "dm_user_3_user_4") != null }
    }

    @Test
    fun videoCallAsksForPermissionsThenRunsAsState() {
        openCollab()
        rule.onNodeWithContentDescription("مكالمة فيديو").performClick()
        rule.waitForIdle()
        // lastRequestedPermission holds the request made by the call button, with its request code
        // and its permissions.
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertTrue(Manifest.permission.CAMERA in request.requestedPermissions)
        // A device refuses at once what the manifest does not declare.
        val declared = rule.activity.packageManager.getPackageInfo(rule.activity.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!
        assertTrue(request.requestedPermissions.all { it in declared })
        assertFalse(rule.isShown("مكالمة فيديو جارية"))
        // Granting answers the request and the call starts with the person it was for.
        grantCameraAndMicrophone()
        // Robolectric does not answer a permission request by itself. The result is therefore
        // passed to onRequestPermissionsResult with the same request code and one granted entry
        // per requested permission.
        rule.runOnUiThread {
            rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        }
        rule.waitForText("مكالمة فيديو جارية")
        // The running call shows the person it was placed with, together with their role in
        // brackets.
        assertTrue(rule.isShown("م. سامر حداد (مسؤول الموقع الميداني)"))
        click("كتم")
        rule.waitForText("الميكروفون مكتوم")
        click("إيقاف الكاميرا")
        rule.waitForText("الكاميرا متوقفة")
        click("إنهاء المكالمة")
        rule.waitUntil(5_000) { !rule.isShown("مكالمة فيديو جارية") }
    }

    @Test
    fun videoClipIsSentAsAVideoMessage() {
        openCollab()
        // Granting the permissions first lets recording go ahead without a permission request.
        grantCameraAndMicrophone()
        rule.onNodeWithContentDescription("إرفاق فيديو").performClick()
        click("تسجيل الفيديو")
        rule.waitForText("فيديو توثيق فحص عينات الشحنة ومطابقة بوليصة النقل")
        // The recorded clip is posted as a message whose type is VIDEO.
        assertEquals("VIDEO", store.records("teamMessages").last().getString("type"))
    }

    @Test
    fun voiceCallIsAnsweredWithTheCameraOff() {
        openCollab()
        // isVideo false makes this a voice call, so answering it opens the call with the camera
        // off.
        store.add("calls", JSONObject().put("id", "call_1").put("calleeId", "user_1").put("callerName", "م. هشام الشريف").put("status", "ringing").put("isVideo", false))
        // The refresh button makes the app read the newly planted ringing call.
        rule.onNodeWithContentDescription("تحديث").performClick()
        rule.waitForText("مكالمة واردة")
        click("رد")
        rule.waitForText("الكاميرا متوقفة")
        rule.waitUntil(5_000) { store.find("calls", "call_1")!!.getString("status") == "answered" }
    }

    @Test
    fun incomingCallIsDeclinedWithAQuickOrATypedReason() {
        openCollab()
        // This helper sets no isVideo, and the screen then announces a video call.
        fun ring(id: String) = store.add("calls", JSONObject().put("id", id).put("calleeId", "user_1").put("callerName", "م. هشام الشريف").put("status", "ringing"))
        ring("call_1")
        rule.onNodeWithContentDescription("تحديث").performClick()
        rule.waitForText("مكالمة فيديو واردة")
        click("رفض المكالمة")
        click("في اجتماع الآن، سأعاود الاتصال")
        rule.waitUntil(5_000) { !rule.isShown("مكالمة فيديو واردة") }
        assertEquals("في اجتماع الآن، سأعاود الاتصال", store.find("calls", "call_1")!!.getString("declineReason"))

        ring("call_2")
        rule.onNodeWithContentDescription("تحديث").performClick()
        rule.waitForText("مكالمة فيديو واردة")
        click("رفض المكالمة")
        // The typed reason has spaces at both ends, and the stored reason comes out trimmed.
        rule.onNode(hasSetTextAction() and hasText("أو اكتب سبباً آخر…")).performTextInput("  في الفرن الآن ")
        click("إرسال الاعتذار")
        rule.waitUntil(5_000) { !rule.isShown("مكالمة فيديو واردة") }
        assertEquals("في الفرن الآن", store.find("calls", "call_2")!!.getString("declineReason"))
    }
}
