package com.galvevik.ai.viewmodel

import com.galvevik.ai.data.model.Scenario
import com.galvevik.ai.data.model.Scenarios
import com.galvevik.ai.data.model.ScoreResult
import com.galvevik.ai.data.model.SessionStats

/**
 * Immutable screen snapshot, changed through copy(). The scenarios default reads the one
 * Scenarios.all list.
 */
data class RadioUiState(
    val scenarios: List<Scenario> = Scenarios.all,
    val selectedScenario: Scenario? = null,
    val messages: List<UiChatMessage> = emptyList(),
    val isLoading: Boolean = false,
    val isProcessing: Boolean = false,
    val isSpeaking: Boolean = false,
    val recordingState: RecordingState = RecordingState.IDLE,
    val micPermissionGranted: Boolean = false,
    val apiKey: String = "",
    val errorMessage: String? = null,
    val ttsReady: Boolean = false,
    val ttsError: String? = null,
    val inputText: String = "",
    val sessionStats: SessionStats = SessionStats(),
    val showScorePanel: Boolean = false,
    val lastScore: ScoreResult? = null
)
