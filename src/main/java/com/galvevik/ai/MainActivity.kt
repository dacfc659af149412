/*
 * Hosts the whole Compose UI and sends every user action to one RadioViewModel, whose uiState
 * decides which screen is shown. With no scenario selected, the home screen offers scenarios and
 * API key entry. Once selectedScenario is non-null, an animated transition brings in the radio
 * session screen, and system back clears the scenario again. Microphone permission is checked at
 * creation and again before each recording, and the result is passed to the view model.
 */
package com.galvevik.ai

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.content.ContextCompat
import com.galvevik.ai.ui.screens.HomeScreen
import com.galvevik.ai.ui.screens.RadioSessionScreen
import com.galvevik.ai.ui.theme.GalveVikTheme
import com.galvevik.ai.viewmodel.RadioViewModel

class MainActivity : ComponentActivity() {

    /**
     * viewModels() scopes this to the activity, so its state survives configuration changes such
     * as rotation.
     */
    private val viewModel: RadioViewModel by viewModels()

    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * activity reaches STARTED. The result is reported first so the view model's permission state
     * is current, and recording then starts only on a grant.
     */
    private val micPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        viewModel.onMicPermissionResult(granted)
        if (granted) viewModel.startRecording()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val micGranted = ContextCompat.checkSelfPermission(
            this, Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        // Gives the view model the current permission state before any recording is requested.
        viewModel.onMicPermissionResult(micGranted)

        setContent {
            GalveVikTheme {
                val uiState by viewModel.uiState.collectAsState()

                // A null selectedScenario means the home screen is shown.
                val showScenario = uiState.selectedScenario != null

                // Back from scenario returns to home
                BackHandler(enabled = showScenario) {
                    viewModel.clearScenario()
                }

                AnimatedContent(
                    targetState = showScenario,
                    transitionSpec = {
                        if (targetState) {
                            // Entering a scenario, the session screen slides in from a full width
                            // to the right while home drifts left by a third of its width. The
                            // else branch mirrors this for the return.
                            slideInHorizontally { it } + fadeIn() togetherWith
                                slideOutHorizontally { -it / 3 } + fadeOut()
                        } else {
                            slideInHorizontally { -it / 3 } + fadeIn() togetherWith
                                slideOutHorizontally { it } + fadeOut()
                        }
                    },
                    label = "screen"
                ) { hasScenario ->
                    if (!hasScenario) {
                        HomeScreen(
                            uiState = uiState,
                            onScenarioSelected = { viewModel.selectScenario(it) },
                            onApiKeyChanged = { viewModel.updateApiKey(it) },
                            onApiKeySaved = { viewModel.saveApiKey() }
                        )
                    } else {
                        RadioSessionScreen(
                            uiState = uiState,
                            onBack = { viewModel.clearScenario() },
                            onSendMessage = { viewModel.sendMessage(it) },
                            onUpdateInput = { viewModel.updateInputText(it) },
                            onReplay = { viewModel.replayLastAtc() },
                            onStopSpeaking = { viewModel.stopSpeaking() },
                            onResetScenario = { viewModel.resetScenario() },
                            onStartRecording = { requestMicAndRecord() },
                            onStopRecording = { viewModel.stopRecordingAndTranscribe() },
                            onCancelRecording = { viewModel.cancelRecording() },
                            onToggleScore = { viewModel.toggleScorePanel() }
                        )
                    }
                }
            }
        }
    }

    /**
     * The permission is checked again at tap time, since it can be revoked in system settings
     * while the app runs. If it is missing, the launcher callback starts recording only after a
     * grant.
     */
    private fun requestMicAndRecord() {
        val granted = ContextCompat.checkSelfPermission(
            this, Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) {
            viewModel.startRecording()
        } else {
            micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
}
