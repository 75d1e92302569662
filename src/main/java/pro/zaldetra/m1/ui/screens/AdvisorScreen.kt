/*
 * Renders an advisor chat screen from AppUiState and sends each new question out through
 * onAskQuestion, whether it was typed, tapped as a suggestion or returned by the speech
 * recognizer. The screen never adds messages itself: it only draws state.advisorChatHistory and a
 * waiting bubble while state.isLoadingAdvisor is set. Tapping a reply's audio chip calls
 * playReplyAudio, which fetches speech bytes through ApiClient, writes them to a cache file and
 * plays them with a MediaPlayer. The player, the pending fetch job and the ids of the loading and
 * playing messages live in AdvisorScreen and are handed to the private helpers as state holders or
 * setters. stopAudio is the one teardown path, used on dispose, on toggle, on completion, on
 * player error and on setup failure.
 */
package pro.zaldetra.m1.ui.screens

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import pro.zaldetra.m1.data.AdvisorChatMessage
import pro.zaldetra.m1.data.ApiClient
import pro.zaldetra.m1.ui.AppUiState
import pro.zaldetra.m1.ui.theme.*

@Composable
fun AdvisorScreen(
    state: AppUiState,
    onAskQuestion: (String) -> Unit
) {
    val context = LocalContext.current
    // remember keeps the same ApiClient across recompositions, so getInstance runs once while the
    // screen stays in composition.
    val client = remember { ApiClient.getInstance(context) }
    var inputQuery by remember { mutableStateOf("") }
    // Holds errors from both speech input and reply audio; the banner below shows only when this
    // is non-null and not blank.
    var voiceError by remember { mutableStateOf<String?>(null) }

    // Kept as a MutableState object instead of a delegated var so the helpers outside the
    // composable can read and replace the current player through the same reference.
    val mediaPlayerRef = remember { mutableStateOf<MediaPlayer?>(null) }
    // The most recent audio fetch, kept so that a later tap can cancel it before launching its
    // own.
    val audioFetchRef = remember { mutableStateOf<Job?>(null) }
    // A single id rather than a set, so at most one bubble shows the audio spinner at a time.
    var loadingAudioMessageId by remember { mutableStateOf<String?>(null) }
    // Also a single id: at most one reply shows the pause state, and stopAudio resets it to null.
    var playingMessageId by remember { mutableStateOf<String?>(null) }

    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()

    // Keyed on Unit, so the effect is set up once, and onDispose stops and releases any playing
    // reply when the screen leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            stopAudio(mediaPlayerRef, setPlayingMessageId = { id -> playingMessageId = id })
        }
    }

    // Handles what comes back from the system speech recognizer started by launchVoiceInput;
    // cancelled or failed recognitions, which do not return RESULT_OK, are ignored.
    val voiceLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Null data, a missing list or an empty list all collapse to an empty string, so only
            // the first, highest-ranked match is used, e.g. a first match of "  abc " becomes
            // "abc".
            val spokenText = result.data
                ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull()
                ?.trim()
                .orEmpty()
            // A blank result sends nothing and leaves any existing error banner in place.
            if (spokenText.isNotBlank()) {
                voiceError = null
                // Text typed before speaking is discarded, because the spoken question replaces it
                // and is sent straight away.
                inputQuery = ""
                onAskQuestion(spokenText)
            }
        }
    }

    // Each suggestion is sent as-is through onAskQuestion when its chip is tapped, without passing
    // through inputQuery.
    val commonQuestions = listOf(
        "ما هي أكثر الصفقات ربحية؟",
        "ما هي قيمة المخزون المتبقي؟",
        "كم إجمالي إيرادات ومصروفات الفترة؟",
        "ما هو وضع السيولة ومصروفات البيع؟"
    )

    // Keyed on the list size, so the effect restarts when messages are added or removed but not
    // when a message's content changes. With 3 messages it scrolls to index 2; the empty check
    // prevents an index of -1. The waiting bubble comes after the messages, so it is not the
    // scroll target.
    LaunchedEffect(state.advisorChatHistory.size) {
        if (state.advisorChatHistory.isNotEmpty()) {
            listState.animateScrollToItem(state.advisorChatHistory.size - 1)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(LightCanvas),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = PureWhite,
            shadowElevation = 2.dp
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Icon(Icons.Default.Star, contentDescription = null, tint = VodafoneRed, modifier = Modifier.size(18.dp))
                        Text(
                            text = "المستشار الذكي",
                            color = CharcoalInk,
                            fontWeight = FontWeight.Bold,
                            fontSize = 16.sp
                        )
                    }
                }

                Text(
                    text = "مستشارك الذكي، يستخرج البيانات الحية عبر مايكروسوفت تيمز/أو2 للإجابة الفورية عن استعلامات الأرباح والإيرادات.",
                    color = CoolGray,
                    fontSize = 12.sp,
                    lineHeight = 18.sp
                )
            }
        }

        // Show voice-input error (if any)
        voiceError?.let { err ->
            if (err.isNotBlank()) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = VodafoneSoftRed
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // The weight lets a long error wrap while the close button keeps its own
                        // room at the end of the row.
                        Text(
                            text = err,
                            color = VodafoneDeepRed,
                            style = MaterialTheme.typography.labelSmall,
                            modifier = Modifier.weight(1f)
                        )
                        // Clearing voiceError removes the banner on the next recomposition; a new
                        // voice launch or audio tap also clears it.
                        IconButton(onClick = { voiceError = null }, modifier = Modifier.size(24.dp)) {
                            Icon(Icons.Default.Close, contentDescription = "إغلاق", tint = VodafoneDeepRed, modifier = Modifier.size(16.dp))
                        }
                    }
                }
            }
        }

        // Suggested queries row
        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each chip shows one suggestion, and the whole rounded surface is the click target.
            items(commonQuestions) { q ->
                Surface(
                    modifier = Modifier.clickable { onAskQuestion(q) },
                    color = PastelMint,
                    shape = RoundedCornerShape(16.dp),
                    border = BorderStroke(1.dp, Emerald600.copy(alpha = 0.2f))
                ) {
                    Text(
                        text = q,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = Emerald600
                    )
                }
            }
        }

        // Chat messages panel
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            state = listState,
            contentPadding = PaddingValues(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The placeholder is a single unkeyed item shown only while the history is empty, so
            // it sits at index 0 and never appears together with messages.
            if (state.advisorChatHistory.isEmpty()) {
                item {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 80.dp)
                            .alpha(0.65f),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(
                            Icons.Default.Star,
                            contentDescription = null,
                            tint = CardHairline,
                            modifier = Modifier.size(80.dp)
                        )
                        Text(
                            text = "لا توجد رسائل محادثة سابقة",
                            color = CharcoalInk,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = "سجل رقم صفقة أعلاه أو انقر على استفسار مقترح للبدء",
                            color = CoolGray,
                            fontSize = 12.sp,
                            lineHeight = 18.sp
                        )
                    }
                }
            }

            // Keying by id keeps each bubble's identity when the list changes; ids must be unique,
            // because a lazy list throws when a key is used twice.
            items(state.advisorChatHistory, key = { it.id }) { msg ->
                AdvisorMessageBubble(
                    message = msg,
                    isPlayingAudio = playingMessageId == msg.id,
                    isLoadingAudio = loadingAudioMessageId == msg.id,
                    onToggleAudio = {
                        playReplyAudio(
                            scope = coroutineScope,
                            currentPlayingMessageId = playingMessageId,
                            setPlayingMessageId = { id -> playingMessageId = id },
                            mediaPlayerRef = mediaPlayerRef,
                            audioFetchRef = audioFetchRef,
                            setLoadingAudioMessageId = { id -> loadingAudioMessageId = id },
                            setVoiceError = { errorMessage -> voiceError = errorMessage },
                            client = client,
                            context = context,
                            message = msg
                        )
                    }
                )
            }

            // While a reply is pending, a spinner bubble is added after the last message, with the
            // same small bottom-start corner as advisor bubbles.
            if (state.isLoadingAdvisor) {
                item {
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
                        Card(
                            shape = RoundedCornerShape(18.dp, 18.dp, 18.dp, 4.dp),
                            colors = CardDefaults.cardColors(containerColor = PureWhite),
                            border = BorderStroke(1.dp, CardHairline)
                        ) {
                            Row(
                                modifier = Modifier.padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(10.dp)
                            ) {
                                CircularProgressIndicator(color = VodafoneRed, strokeWidth = 2.dp, modifier = Modifier.size(16.dp))
                                Text(
                                    text = "يقوم بفحص البيانات وتوليد الإجابة الاستشارية…",
                                    color = CoolGray,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                        }
                    }
                }
            }
        }

        // Bottom text field bar
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = PureWhite,
            shadowElevation = 6.dp
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Voice input is turned off while a reply is pending, matching the text field and
                // the send button.
                val micEnabled = !state.isLoadingAdvisor
                IconButton(
                    onClick = {
                        launchVoiceInput(
                            setVoiceError = { voiceError = it },
                            launcher = voiceLauncher
                        )
                    },
                    modifier = Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(VodafoneSoftRed),
                    enabled = micEnabled
                ) {
                    Icon(
                        imageVector = Icons.Default.Mic,
                        contentDescription = "الإدخال الصوتي",
                        tint = VodafoneRed
                    )
                }
                Spacer(modifier = Modifier.width(8.dp))
                // A single-line field, disabled during a pending reply so a new question cannot be
                // typed until the current one is answered.
                OutlinedTextField(
                    value = inputQuery,
                    onValueChange = { inputQuery = it },
                    modifier = Modifier.weight(1f),
                    enabled = !state.isLoadingAdvisor,
                    placeholder = { Text("اسأل المستشار الذكي عن أداء الصفقات والموظفين (مثال: ما هي القطع الأكثر مبيعاً اليوم؟)", fontSize = 12.sp) },
                    singleLine = true,
                    shape = RoundedCornerShape(24.dp)
                )
                Spacer(modifier = Modifier.width(8.dp))
                // Sending needs non-blank text and no pending reply; the button background below
                // checks the same two conditions to switch between the active and the disabled
                // colour.
                val canSend = inputQuery.isNotBlank() && !state.isLoadingAdvisor
                IconButton(
                    onClick = {
                        val q = inputQuery.trim()
                        if (q.isNotEmpty()) {
                            onAskQuestion(q)
                            inputQuery = ""
                        }
                    },
                    modifier = Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(if (inputQuery.isNotBlank() && !state.isLoadingAdvisor) VodafoneRed else CardHairline),
                    enabled = canSend
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.Send,
                        contentDescription = "إرسال",
                        tint = PureWhite,
                        modifier = Modifier.size(16.dp)
                    )
                }
            }
        }
    }
}

/**
 * Clears any previous error, then starts free-form speech recognition in Arabic with the "ar-EG"
 * tag through the launcher; the result comes back in the voiceLauncher callback in AdvisorScreen.
 */
private fun launchVoiceInput(
    setVoiceError: (String?) -> Unit,
    launcher: androidx.activity.compose.ManagedActivityResultLauncher<Intent, androidx.activity.result.ActivityResult>
) {
    setVoiceError(null)

    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        // The language and the preference are both set to the same tag, asking the recognizer for
        // that language.
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar-EG")
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "ar-EG")
        putExtra(RecognizerIntent.EXTRA_PROMPT, "تحدث بسؤالك للمستشار الذكي...")
    }

    // On a device with no activity able to handle the recognition intent, launch throws;
    // runCatching turns that into an error banner instead of a crash.
    runCatching { launcher.launch(intent) }
        .onFailure {
            setVoiceError("ميزة التعرف الصوتي غير متوفرة على هذا الجهاز")
        }
}

/**
 * Stops and releases the current player, swallowing any exception either call throws, then always
 * clears the reference and the playing id. With no player present it only resets that state.
 */
private fun stopAudio(
    mediaPlayerRef: MutableState<MediaPlayer?>,
    setPlayingMessageId: (String?) -> Unit
) {
    runCatching {
        mediaPlayerRef.value?.stop()
        mediaPlayerRef.value?.release()
    }
    // Clearing the reference means no later call touches a released player.
    mediaPlayerRef.value = null
    setPlayingMessageId(null)
}

/**
 * Toggles audio for one reply. Tapping the reply that is playing stops it. Tapping any other reply
 * stops current playback, clears the error, marks the new reply as loading and starts a fetch that
 * prepares and plays the audio. Only the reply set in playingMessageId is stopped by a second tap;
 * a reply that is still loading has its chip disabled in AdvisorMessageBubble.
 */
private fun playReplyAudio(
    scope: kotlinx.coroutines.CoroutineScope,
    currentPlayingMessageId: String?,
    setPlayingMessageId: (String?) -> Unit,
    mediaPlayerRef: MutableState<MediaPlayer?>,
    audioFetchRef: MutableState<Job?>,
    setLoadingAudioMessageId: (String?) -> Unit,
    setVoiceError: (String?) -> Unit,
    client: ApiClient,
    context: android.content.Context,
    message: pro.zaldetra.m1.data.AdvisorChatMessage
) {
    // currentPlayingMessageId is the value captured when the bubble last recomposed, which is what
    // its chip was showing when tapped.
    if (currentPlayingMessageId == message.id) {
        stopAudio(mediaPlayerRef, setPlayingMessageId)
        return
    }

    // Stopping first means two replies never play at once, even while the new audio is still being
    // fetched.
    stopAudio(mediaPlayerRef, setPlayingMessageId)
    setVoiceError(null)
    setLoadingAudioMessageId(message.id)

    // The fetch runs in the composable's scope, so it is cancelled if the screen leaves
    // composition before the audio arrives. A fetch still running for an earlier tap is cancelled
    // too, so only the latest tap plays and clears the spinner.
    audioFetchRef.value?.cancel()
    // The job is stored before it runs, so a tap that comes while this fetch is pending can cancel
    // it.
    audioFetchRef.value = scope.launch {
        // The fetch returns a result whose success value splits into the audio bytes and a format
        // string, used below as the file extension.
        val audioResult = client.fetchTtsAudio(message.text)
        // The spinner is cleared before the outcome is checked, so it goes away on success and on
        // failure alike.
        setLoadingAudioMessageId(null)

        audioResult.onSuccess { (audioBytes, format) ->
            // Kept here so that a failure below can release the player and remove the file.
            var createdFile: File? = null
            // Recorded through also before apply runs, so the player exists for release in
            // onFailure even if setDataSource or prepare throws.
            var createdPlayer: MediaPlayer? = null
            runCatching {
                // The format becomes the extension, e.g. "mp3" gives a name like
                // advisor_tts_123.mp3 in the app's cache directory.
                val tempFile = File.createTempFile("advisor_tts_", ".$format", context.cacheDir).also { createdFile = it }
                tempFile.writeBytes(audioBytes)

                val player = MediaPlayer().also { createdPlayer = it }.apply {
                    setDataSource(tempFile.absolutePath)
                    // The player holds the file open from here, so the temp file is removed now and
                    // none is left behind however playback ends, a manual stop included.
                    tempFile.delete()
                    // When playback finishes, the player is released and the playing id is cleared.
                    setOnCompletionListener {
                        stopAudio(mediaPlayerRef, setPlayingMessageId)
                    }
                    // Returning true tells MediaPlayer the error was handled, so its completion
                    // listener is not called as well.
                    setOnErrorListener { _, _, _ ->
                        stopAudio(mediaPlayerRef, setPlayingMessageId)
                        true
                    }
                    // The synchronous prepare returns only once the data source is ready, so start
                    // follows at once.
                    prepare()
                    start()
                }
                // The player is published and the playing id set only after start succeeds, so the
                // bubble switches to its pause state only for audio that has begun.
                mediaPlayerRef.value = player
                setPlayingMessageId(message.id)
            }.onFailure { error ->
                // The player and file that failed are not published yet, so stopAudio cannot see them.
                createdPlayer?.release()
                createdFile?.delete()
                // Called after the local cleanup to reset the shared reference and the playing id,
                // so no bubble is left in its playing state.
                stopAudio(mediaPlayerRef, setPlayingMessageId)
                // localizedMessage can be null, in which case a generic word stands in for the
                // error text.
                setVoiceError("تعذر تشغيل الصوت: ${error.localizedMessage ?: "خطأ"}")
            }
        }.onFailure { error ->
            setVoiceError(error.message ?: "تعذر توليد الصوت")
        }
    }
}

/**
 * Draws one chat message as a card, aligned to the end for the user and to the start otherwise.
 * Any sender other than the exact string "user" is drawn as the advisor, with an audio chip that
 * calls onToggleAudio. A reply with blockedByRbac gets amber colours, a lock icon and a different
 * label. The audio flags come from the caller's single loading and playing ids, so at most one
 * bubble shows each state.
 */
@Composable
fun AdvisorMessageBubble(
    message: AdvisorChatMessage,
    isPlayingAudio: Boolean = false,
    isLoadingAudio: Boolean = false,
    onToggleAudio: () -> Unit = {}
) {
    val isUser = message.sender == "user"
    val bubbleArrangement = if (isUser) Arrangement.End else Arrangement.Start
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = bubbleArrangement,
        verticalAlignment = Alignment.Top
    ) {
        // The arguments run topStart, topEnd, bottomEnd, bottomStart, so user bubbles get a small
        // bottom-end corner and advisor bubbles a small bottom-start corner, on the side each
        // bubble is aligned to; start and end follow the layout direction.
        val shape = if (isUser) {
            RoundedCornerShape(18.dp, 18.dp, 4.dp, 18.dp)
        } else {
            RoundedCornerShape(18.dp, 18.dp, 18.dp, 4.dp)
        }
        // isUser is checked first, so a user message with blockedByRbac set still gets the user
        // colours; the border and label below use the same order.
        val bgColor = when {
            isUser -> VodafoneSoftRed
            message.blockedByRbac -> PastelAmber
            else -> PureWhite
        }
        val borderColor = when {
            isUser -> VodafoneRed.copy(alpha = 0.25f)
            message.blockedByRbac -> Amber600.copy(alpha = 0.4f)
            else -> CardHairline
        }

        // The card takes 90 percent of the row, leaving a gap on the side opposite its alignment.
        Card(
            modifier = Modifier.fillMaxWidth(0.9f),
            shape = shape,
            colors = CardDefaults.cardColors(containerColor = bgColor),
            border = BorderStroke(1.dp, borderColor)
        ) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Header details (Sender Name & Timestamp)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The lock icon appears only on blocked advisor replies and never on user
                        // messages.
                        if (!isUser && message.blockedByRbac) {
                            Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(14.dp), tint = Amber600)
                        }
                        Text(
                            text = when {
                                isUser -> "أنا"
                                message.blockedByRbac -> "تنبيه صلاحيات الدور الوظيفي"
                                else -> "المستشار الذكي"
                            },
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = when {
                                    isUser -> VodafoneRed
                                    message.blockedByRbac -> Amber600
                                    else -> Emerald600
                                },
                                fontWeight = FontWeight.Bold
                            )
                        )
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        if (!isUser) {
                            // Clip comes before clickable so the ripple follows the rounded shape.
                            // The chip cannot be clicked while its own audio is loading, so
                            // repeated taps do not start more fetches for that reply; other
                            // replies' chips stay active.
                            Surface(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(16.dp))
                                    .clickable(enabled = !isLoadingAudio, onClick = onToggleAudio),
                                shape = RoundedCornerShape(16.dp),
                                color = if (isPlayingAudio) VodafoneRed else VodafoneSoftRed
                            ) {
                                Row(
                                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                                ) {
                                    // The spinner replaces the play or pause icon while loading,
                                    // and the label text depends only on isPlayingAudio.
                                    if (isLoadingAudio) {
                                        CircularProgressIndicator(
                                            modifier = Modifier.size(12.dp),
                                            strokeWidth = 1.5.dp,
                                            color = VodafoneRed
                                        )
                                    } else {
                                        Icon(
                                            imageVector = if (isPlayingAudio) Icons.Default.Pause else Icons.Default.VolumeUp,
                                            contentDescription = if (isPlayingAudio) "إيقاف الصوت" else "تشغيل الصوت",
                                            modifier = Modifier.size(12.dp),
                                            tint = if (isPlayingAudio) PureWhite else VodafoneRed
                                        )
                                    }
                                    Text(
                                        text = if (isPlayingAudio) "إيقاف" else "تشغيل صوتي",
                                        style = MaterialTheme.typography.labelSmall.copy(
                                            fontSize = 9.sp,
                                            fontWeight = FontWeight.Bold,
                                            color = if (isPlayingAudio) PureWhite else VodafoneRed
                                        )
                                    )
                                }
                            }
                        }

                        // The timestamp is shown exactly as stored in the message, with no
                        // formatting here.
                        Text(
                            text = message.timestamp,
                            color = CoolGray,
                            style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp)
                        )
                    }
                }

                // Main response text
                Text(
                    text = message.text,
                    color = CharcoalInk,
                    style = MaterialTheme.typography.bodyMedium.copy(lineHeight = 22.sp)
                )

                // The fallback note appears only on replies that are not blocked; when both flags
                // are set, the blocked styling wins and the note is left out.
                if (message.isFallback && !message.blockedByRbac) {
                    Text(
                        text = "⚠️ إجابة استرشادية لتعذر الاتصال ببيانات الدفاتر.",
                        color = Amber600,
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp)
                    )
                }
            }
        }
    }
}
