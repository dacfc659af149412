package com.galvevik.ai.viewmodel

import com.galvevik.ai.data.model.Scenario
import com.galvevik.ai.data.model.Scenarios
import com.galvevik.ai.data.model.ScoreResult
import com.galvevik.ai.data.model.SessionStats

/**
 * Immutable screen snapshot, changed through copy(). The scenarios default calls
 * Scenarios.getAll() again for every instance built without it.
 */
data class RadioUiState(
    val scenarios: List<Scenario> = Scenarios.getAll(),
    val selectedScenario: Scenario? = null,
    val messages: List<UiChatMessage> = emptyList(),
    val isLoading: Boolean = false,
    val isScoring: Boolean = false,
    val isSpeaking: Boolean = false,
    val recordingState: RecordingState = RecordingState.IDLE,
    val apiKey: String = "",
    val apiKeyError: String? = null,
    val ttsReady: Boolean = false,
    val ttsError: String? = null,
    val inputText: String = "",
    val sessionStats: SessionStats = SessionStats(),
    val showScorePanel: Boolean = false,
    val lastScore: ScoreResult? = null
)
