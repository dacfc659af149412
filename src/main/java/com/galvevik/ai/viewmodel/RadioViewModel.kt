/*
 * Runs a radio-training chat. Choosing a scenario seeds the prompt history. Each pilot call, typed
 * or recorded and transcribed, goes to the chat model and, in parallel, to scoring. Each reply is
 * then shown and spoken. All screen state lives in one RadioUiState held by _uiState and replaced
 * through copy(), while conversationHistory and lastAtcTransmission are private working state kept
 * in step with it. Recording moves IDLE → RECORDING → TRANSCRIBING → IDLE, and each entry point
 * checks the current stage before acting. Text-to-speech is created in init and reports readiness
 * later through its callback.
 */
package com.galvevik.ai.viewmodel

import android.app.Application
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvevik.ai.data.model.ChatMessage
import com.galvevik.ai.data.model.Scenario
import com.galvevik.ai.data.model.SessionStats
import com.galvevik.ai.data.repository.OpenAIRepository
import com.galvevik.ai.data.repository.ScoringRepository
import com.galvevik.ai.data.repository.SettingsRepository
import com.galvevik.ai.data.repository.WhisperRepository
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * UiChatMessage takes its default id from this counter. The counter is incremented before use, so
 * the first id handed out is 1.
 */
internal val _msgIdCounter = AtomicLong(0)

// ── ViewModel ─────────────────────────────────────────────────────────────────

class RadioViewModel(application: Application) : AndroidViewModel(application) {

    // Only whisperRepo and settingsRepo need the Application; the two network repositories are
    // built without it.
    private val openAIRepo  = OpenAIRepository()
    private val scoringRepo = ScoringRepository()
    private val whisperRepo = WhisperRepository(application)
    private val settingsRepo = SettingsRepository(application)

    // Every update reads the current value and writes back a copy, so any field not named in
    // copy() carries over unchanged.
    private val _uiState = MutableStateFlow(RadioUiState())
    val uiState: StateFlow<RadioUiState> = _uiState.asStateFlow()

    // The engine is assigned during init, but it is only usable after its callback reports
    // SUCCESS; every call goes through ?. in case it is null.
    private var tts: TextToSpeech? = null
    // Holds what is sent to the chat model: the system prompt first, then user and assistant
    // turns. The briefing and error bubbles in uiState.messages never enter this list.
    private val conversationHistory = mutableListOf<ChatMessage>()

    // Store the last ATC transmission text for scoring context
    private var lastAtcTransmission = ""

    // Both calls return at once: the key is read in a coroutine, and the TTS engine binds
    // asynchronously.
    init {
        loadApiKey()
        initTts()
    }

    // ── API Key ───────────────────────────────────────────────────────────────

    private fun loadApiKey() {
        // Only the first value of apiKeyFlow is read. Later edits live in uiState until saveApiKey
        // writes them back.
        viewModelScope.launch {
            val key = settingsRepo.apiKeyFlow.first()
            _uiState.value = _uiState.value.copy(apiKey = key)
        }
    }

    // Changes the key in memory only and clears any shown error; nothing is stored until
    // saveApiKey runs.
    fun updateApiKey(key: String) {
        _uiState.value = _uiState.value.copy(apiKey = key, errorMessage = null)
    }

    // Stores whatever key is in state when the coroutine runs, including an empty one.
    fun saveApiKey() {
        viewModelScope.launch { settingsRepo.saveApiKey(_uiState.value.apiKey) }
    }

    // ── TTS ───────────────────────────────────────────────────────────────────

    private fun initTts() {
        // The lambda runs once the engine has bound. By then tts holds this same engine, so the
        // tts?. calls inside reach it.
        tts = TextToSpeech(getApplication()) { status ->
            if (status == TextToSpeech.SUCCESS) {
                var statusMsg: String? = null
                // If en-AU voice data is missing or unsupported, UK English is used and a notice
                // is put in ttsError. ttsReady is set either way.
                val result = tts?.setLanguage(Locale("en", "AU"))
                // Only these two codes trigger the fallback. Any other result, including a variant
                // match, keeps the en-AU locale.
                if (result == TextToSpeech.LANG_MISSING_DATA ||
                    result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    tts?.setLanguage(Locale.UK)
                    statusMsg = "Australian TTS not installed — using UK English. Install Google TTS + English (Australia) for best results."
                }
                // Both values are below the normal rate of 1.0, so speech comes out slightly
                // slower and lower.
                tts?.setSpeechRate(0.90f)
                tts?.setPitch(0.88f)
                // These callbacks can arrive off the main thread; StateFlow.value may be set from
                // any thread.
                tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(id: String?) {
                        _uiState.value = _uiState.value.copy(isSpeaking = true)
                    }
                    override fun onDone(id: String?) {
                        _uiState.value = _uiState.value.copy(isSpeaking = false)
                    }
                    @Deprecated("Deprecated") override fun onError(id: String?) {
                        _uiState.value = _uiState.value.copy(isSpeaking = false)
                    }
                })
                // ttsReady is true even after the UK fallback; ttsError then carries the notice
                // instead of an error.
                _uiState.value = _uiState.value.copy(ttsReady = true, ttsError = statusMsg)
            } else {
                _uiState.value = _uiState.value.copy(ttsReady = false, ttsError = "TTS failed to initialise")
            }
        }
    }

    // Strips bracketed and parenthesised asides before speaking. For example, "Cleared to land
    // [rwy] (wind)" becomes "Cleared to land" after trim. The lazy .*? removes each pair on its
    // own rather than everything from the first "[" to the last "]".
    fun speak(text: String) {
        val clean = text
            .replace(Regex("""\[.*?\]"""), "")
            .replace(Regex("""\(.*?\)"""), "")
            .trim()
        // QUEUE_FLUSH drops any speech still queued. The id is time-based, and the listener
        // ignores it.
        tts?.speak(clean, TextToSpeech.QUEUE_FLUSH, null, "atc_${System.currentTimeMillis()}")
    }

    // Clears isSpeaking directly rather than waiting for a listener callback.
    fun stopSpeaking() {
        tts?.stop()
        _uiState.value = _uiState.value.copy(isSpeaking = false)
    }

    fun replayLastAtc() {
        // Also finds a scenario's starter message, since it is stored with role "assistant".
        val last = _uiState.value.messages.findLast { it.role == "assistant" }
        last?.content?.let { speak(it) }
    }

    // ── Push to Talk ──────────────────────────────────────────────────────────

    fun startRecording() {
        // Prevents a second start while already recording or while a transcription is running.
        if (_uiState.value.recordingState != RecordingState.IDLE) return
        // Silences ATC playback before the microphone opens.
        stopSpeaking()
        if (whisperRepo.startRecording()) {
            _uiState.value = _uiState.value.copy(recordingState = RecordingState.RECORDING)
        } else {
            appendSystem("❌ Microphone error — check app permissions", isError = true)
        }
    }

    fun stopRecordingAndTranscribe() {
        if (_uiState.value.recordingState != RecordingState.RECORDING) return
        // A null file means no usable recording, which is reported to the user as too short.
        val audioFile = whisperRepo.stopRecording()
        if (audioFile == null) {
            _uiState.value = _uiState.value.copy(recordingState = RecordingState.IDLE)
            appendSystem("❌ Hold PTT while speaking — recording too short", isError = true)
            return
        }
        val key = _uiState.value.apiKey.trim()
        // The key is checked only after recording stops. The audio file is then deleted, because
        // nothing else will use it.
        if (key.isBlank()) {
            audioFile.delete()
            _uiState.value = _uiState.value.copy(recordingState = RecordingState.IDLE, errorMessage = "Enter your OpenAI API key in settings ⚙")
            return
        }
        // TRANSCRIBING also blocks startRecording until the result arrives.
        _uiState.value = _uiState.value.copy(recordingState = RecordingState.TRANSCRIBING)
        viewModelScope.launch {
            // The transcription runs on the IO dispatcher and returns a Result, so failures arrive
            // through fold rather than as exceptions.
            val result = withContext(Dispatchers.IO) { whisperRepo.transcribe(key, audioFile) }
            result.fold(
                onSuccess = { text ->
                    _uiState.value = _uiState.value.copy(recordingState = RecordingState.IDLE, inputText = text)
                    sendMessage(text, isTranscribed = true)
                },
                onFailure = { err ->
                    _uiState.value = _uiState.value.copy(recordingState = RecordingState.IDLE)
                    appendSystem("❌ Whisper error: ${err.message}", isError = true)
                }
            )
        }
    }

    // Resets to IDLE from any stage. A transcription already launched is not cancelled and will
    // still call sendMessage when it finishes.
    fun cancelRecording() {
        whisperRepo.cancelRecording()
        _uiState.value = _uiState.value.copy(recordingState = RecordingState.IDLE)
    }

    // ── Scenario ──────────────────────────────────────────────────────────────

    fun selectScenario(scenario: Scenario) {
        stopSpeaking()
        cancelRecording()
        // Clears the previous scenario's turns so the new system prompt is always the first entry.
        conversationHistory.clear()
        lastAtcTransmission = ""

        // Appends fixed phraseology rules after the scenario's own prompt.
        val prompt = "${scenario.systemPrompt}\n\nIMPORTANT: Use Australian aviation phraseology. Stay in character. Be concise like real ATC."
        conversationHistory.add(ChatMessage("system", prompt))

        val opening = mutableListOf(
            UiChatMessage(role = "system_info", content = "📋 BRIEFING\n\n${scenario.briefing}")
        )
        // A starter message becomes lastAtcTransmission, so the pilot's first reply can be scored.
        // Without one, the first call goes unscored.
        if (scenario.starterMessage.isNotBlank()) {
            lastAtcTransmission = scenario.starterMessage
            conversationHistory.add(ChatMessage("assistant", scenario.starterMessage))
            opening.add(UiChatMessage(role = "assistant", content = scenario.starterMessage))
            speak(scenario.starterMessage)
        } else {
            opening.add(UiChatMessage(role = "system_info", content = "📻 ${scenario.frequency} MHz\n\nHold 🎙 PTT and make your initial call."))
        }

        // apiKey, errorMessage and the TTS fields are left as they were; everything tied to the
        // session is reset.
        _uiState.value = _uiState.value.copy(
            selectedScenario = scenario,
            messages = opening,
            isLoading = false,
            recordingState = RecordingState.IDLE,
            inputText = "",
            sessionStats = SessionStats(),
            showScorePanel = false,
            lastScore = null
        )
    }

    // lastAtcTransmission is left as it is here; selectScenario clears it before the next use.
    fun clearScenario() {
        stopSpeaking()
        cancelRecording()
        conversationHistory.clear()
        _uiState.value = _uiState.value.copy(
            selectedScenario = null, messages = emptyList(),
            isLoading = false, recordingState = RecordingState.IDLE,
            inputText = "",
            sessionStats = SessionStats(), showScorePanel = false, lastScore = null
        )
    }

    // Re-selecting the same scenario restarts it from scratch, replaying the starter message.
    fun resetScenario() {
        _uiState.value.selectedScenario?.let { selectScenario(it) }
    }

    // ── Text input ────────────────────────────────────────────────────────────

    fun updateInputText(text: String) {
        _uiState.value = _uiState.value.copy(inputText = text)
    }

    // The default argument reads inputText at call time. The transcription path passes its text
    // explicitly.
    fun sendMessage(text: String = _uiState.value.inputText, isTranscribed: Boolean = false) {
        val trimmed = text.trim()
        // Blank text or no active scenario returns without any feedback to the user.
        if (trimmed.isBlank() || _uiState.value.selectedScenario == null) return
        val key = _uiState.value.apiKey.trim()
        if (key.isBlank()) {
            _uiState.value = _uiState.value.copy(errorMessage = "Enter your OpenAI API key in settings ⚙")
            return
        }

        // Add pilot message immediately
        val pilotMsgId = System.currentTimeMillis()
        // This id comes from the clock rather than the counter; the scoring step uses it to find
        // this exact message again.
        val pilotMsg = UiChatMessage(id = pilotMsgId, role = "user", content = trimmed, isTranscribed = isTranscribed)
        // The pilot turn is added before the launch, so the snapshot taken below already includes
        // it.
        conversationHistory.add(ChatMessage("user", trimmed))

        // isLoading covers the wait for the model's reply; isProcessing covers the scoring phase
        // and is cleared first.
        _uiState.value = _uiState.value.copy(
            messages = _uiState.value.messages + pilotMsg,
            inputText = "",
            isLoading = true,
            errorMessage = null,
            isProcessing = true
        )

        // Capture state needed for scoring while GPT call is in progress
        val atcContext = lastAtcTransmission
        // The briefing is read now, so a scenario change during the calls cannot alter what gets
        // scored.
        val scenarioDesc = _uiState.value.selectedScenario?.briefing ?: ""

        viewModelScope.launch {
            // Fire GPT and scoring in parallel
            val gptDeferred = async(Dispatchers.IO) {
                // toList() passes a copy, so the model call never reads the list while it is being
                // changed.
                openAIRepo.sendMessage(key, conversationHistory.toList())
            }
            val scoreDeferred = async(Dispatchers.IO) {
                // Scoring runs only when there is an ATC call to judge the pilot's words against.
                if (atcContext.isNotBlank())
                    scoringRepo.scorePilotCall(key, scenarioDesc, atcContext, trimmed)
                else null
            }

            // Both awaits finish before any UI update, so a slow scoring call also delays the ATC
            // reply.
            val gptResult  = gptDeferred.await()
            // getOrNull() turns a scoring failure into null; the exchange then counts as unscored
            // and no error is shown.
            val scoreResult = scoreDeferred.await()?.getOrNull()

            // Apply score to the pilot message
            val updatedMessages = _uiState.value.messages.map { msg ->
                if (msg.id == pilotMsgId) msg.copy(scoreResult = scoreResult) else msg
            }

            // Update stats
            val newStats = if (scoreResult != null) {
                // For example, with stats of 2 exchanges, 1 scored and a total of 80, a score of
                // 70 gives 3 exchanges, 2 scored, a total of 150 and 70 appended to scores.
                _uiState.value.sessionStats.copy(
                    exchangeCount = _uiState.value.sessionStats.exchangeCount + 1,
                    scoredCount   = _uiState.value.sessionStats.scoredCount + 1,
                    totalScore    = _uiState.value.sessionStats.totalScore + scoreResult.score,
                    scores        = _uiState.value.sessionStats.scores + scoreResult.score
                )
            } else {
                // An unscored exchange still counts toward exchangeCount, but not toward the
                // scored totals.
                _uiState.value.sessionStats.copy(
                    exchangeCount = _uiState.value.sessionStats.exchangeCount + 1
                )
            }

            // lastScore becomes null after an unscored exchange, replacing any earlier score.
            _uiState.value = _uiState.value.copy(
                messages = updatedMessages,
                sessionStats = newStats,
                isProcessing = false,
                lastScore = scoreResult
            )

            // Handle GPT response
            gptResult.fold(
                onSuccess = { response ->
                    lastAtcTransmission = response
                    conversationHistory.add(ChatMessage("assistant", response))
                    _uiState.value = _uiState.value.copy(
                        messages = _uiState.value.messages + UiChatMessage(role = "assistant", content = response),
                        isLoading = false
                    )
                    speak(response)
                },
                onFailure = { err ->
                    Log.e("RadioVM", "GPT error", err)
                    _uiState.value = _uiState.value.copy(isLoading = false)
                    appendSystem("❌ ${err.message}", isError = true)
                }
            )
        }
    }

    // ── Score panel ───────────────────────────────────────────────────────────

    fun toggleScorePanel() {
        // Flips the panel relative to its current state, so two calls in a row leave it unchanged.
        _uiState.value = _uiState.value.copy(showScorePanel = !_uiState.value.showScorePanel)
    }

    fun dismissScorePanel() {
        _uiState.value = _uiState.value.copy(showScorePanel = false)
    }

    fun onMicPermissionResult(granted: Boolean) {
        _uiState.value = _uiState.value.copy(micPermissionGranted = granted)
    }

    // These bubbles appear only on screen and are never added to conversationHistory.
    private fun appendSystem(text: String, isError: Boolean = false) {
        _uiState.value = _uiState.value.copy(
            messages = _uiState.value.messages + UiChatMessage(role = "system_info", content = text, isError = isError)
        )
    }

    override fun onCleared() {
        super.onCleared()
        // Releases the speech engine; any recording still in progress is discarded.
        tts?.shutdown()
        whisperRepo.cancelRecording()
    }
}
