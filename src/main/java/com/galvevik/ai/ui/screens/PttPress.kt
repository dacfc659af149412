/*
 * Push-to-talk press handler: on press it signals down, then up if the finger is released or
 * cancel if the gesture is cancelled.
 */
package com.galvevik.ai.ui.screens

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset
import com.galvevik.ai.viewmodel.RecordingState

internal class PttPress(
    private val recordingState: RecordingState,
    private val onPttDown: () -> Unit,
    private val onPttUp: () -> Unit,
    private val onPttCancel: () -> Unit
) : suspend (PressGestureScope, Offset) -> Unit {
    override suspend fun invoke(scope: PressGestureScope, position: Offset) {
        // The recording state is captured at construction; any non-idle state ignores the press
        // entirely.
        if (recordingState == RecordingState.IDLE) {
            onPttDown()
            if (scope.tryAwaitRelease()) onPttUp()
            else onPttCancel()
        }
    }
}
