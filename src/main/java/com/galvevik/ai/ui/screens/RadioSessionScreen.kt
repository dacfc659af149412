/*
 * Draws one radio practice session from a RadioUiState and sends every user action out through
 * callbacks; it keeps no session state of its own. RadioSessionScreen stacks a top bar, an
 * optional score panel, an error line, the message list, a speaking indicator, a status row and an
 * input bar, in that order. MessageBubble draws each message by role, SpeakingDot is a pulsing dot
 * with a start delay, and gradeColor turns a grade into a colour. Data flows one way: a callback
 * changes the caller's state, and the screen redraws when the new uiState arrives.
 */
package com.galvevik.ai.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galvevik.ai.data.model.Grade
import com.galvevik.ai.data.model.RoleType
import com.galvevik.ai.data.model.Scenario
import com.galvevik.ai.ui.theme.alertRed
import com.galvevik.ai.ui.theme.borderBlue
import com.galvevik.ai.ui.theme.deepNavy
import com.galvevik.ai.ui.theme.dimBlue
import com.galvevik.ai.ui.theme.panelBlue
import com.galvevik.ai.ui.theme.panelBlue2
import com.galvevik.ai.ui.theme.pilotGold
import com.galvevik.ai.ui.theme.radarGreen
import com.galvevik.ai.ui.theme.skyBlue
import com.galvevik.ai.ui.theme.textBlue
import com.galvevik.ai.ui.theme.warningAmber
import com.galvevik.ai.viewmodel.RadioUiState
import com.galvevik.ai.viewmodel.RecordingState
import com.galvevik.ai.viewmodel.UiChatMessage

/**
 * Besides the list's scroll position and the press handler it holds nothing. Typing, sending and
 * recording all go out through callbacks, so a callback that leaves the state unchanged leaves the
 * screen unchanged.
 */
@Composable
fun RadioSessionScreen(
    uiState: RadioUiState,
    onBack: () -> Unit,
    onSendMessage: (String) -> Unit,
    onUpdateInput: (String) -> Unit,
    onReplay: () -> Unit,
    onStopSpeaking: () -> Unit,
    onResetScenario: () -> Unit,
    onStartRecording: () -> Unit,
    onStopRecording: () -> Unit,
    onCancelRecording: () -> Unit,
    onToggleScore: () -> Unit
) {
    // While this screen slides out after back, the state already has no scenario: it draws nothing.
    val scenario = uiState.selectedScenario ?: return
    // The same rule colours the header subtitle and the other side's bubbles in MessageBubble: sky
    // blue when the role is ATC, gold for any other role.
    val roleColor = if (scenario.roleType == RoleType.ATC) skyBlue else pilotGold
    // Remembered across recompositions, so the list keeps its offset while messages are added.
    val listState = rememberLazyListState()
    // The press handler lives as long as the button, so it reads the recording state as it is now.
    val recordingState by rememberUpdatedState(uiState.recordingState)

    // Keyed on the message count, so the effect restarts only when a message is added or removed,
    // not when a message's text or score changes in place.
    LaunchedEffect(uiState.messages.size, block = RadioSessionScrollToLatest(listState, uiState))

    Column(modifier = Modifier.fillMaxSize().background(deepNavy)) {

        // ── TOP BAR ────────────────────────────────────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(panelBlue2, deepNavy)))
                .border(1.dp, borderBlue, RoundedCornerShape(0.dp))
                .padding(horizontal = 4.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Back, Reset, Stop, Replay, Send and push to talk are labelled through semantics on
            // the clickable control itself, so a lookup by content description finds the control
            // and not its icon.
            IconButton(onClick = onBack, modifier = Modifier.semantics { contentDescription = "Back" }, content = backIcon)
            // weight(1f) gives the titles all the width left after the buttons and the SCORE chip.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = scenario.title, color = textBlue, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // The frequency is printed as stored, followed by MHz, and the role by its display
                // text.
                Text(
                    text = "${scenario.airport}  •  ${scenario.frequency} MHz  •  ${scenario.roleType.display}",
                    color = roleColor,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace
                )
            }
            // SCORE works as a toggle: its colours invert while showScorePanel is true, and a tap
            // only calls onToggleScore, leaving the flip to whoever owns the state.
            Text(
                text = "SCORE",
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(if (uiState.showScorePanel) skyBlue else panelBlue2)
                    .border(1.dp, if (uiState.showScorePanel) skyBlue else borderBlue, RoundedCornerShape(4.dp))
                    .clickable(onClick = onToggleScore)
                    .padding(horizontal = 8.dp, vertical = 5.dp),
                color = if (uiState.showScorePanel) deepNavy else dimBlue,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
            // Calls onResetScenario straight away, with no confirmation step here.
            IconButton(onClick = onResetScenario, modifier = Modifier.semantics { contentDescription = "Reset" }, content = resetIcon)
        }

        // ── SCORE PANEL ────────────────────────────────────────────────────────
        if (uiState.showScorePanel) {
            val stats = uiState.sessionStats
            // Appears only while showScorePanel is true; it pushes the message list down instead
            // of overlaying it, because the list takes the remaining weight.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(panelBlue)
                    .border(1.dp, borderBlue, RoundedCornerShape(0.dp))
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Labels and values are built as pairs so the three counters share one Text style.
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    // The average is over scored calls only; none scored yet shows a dash.
                    val average = if (stats.scoredCount > 0) "${stats.totalScore / stats.scoredCount}" else "—"
                    // Integer division truncates: a totalScore of 245 over 3 scored calls shows
                    // AVERAGE 81.
                    listOf("EXCHANGES" to "${stats.exchangeCount}", "SCORED" to "${stats.scoredCount}", "AVERAGE" to average)
                        .forEach { (label, value) ->
                            Text(text = "$label $value", color = textBlue, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                        }
                }
                // Read into a local so the null checks below can smart-cast it.
                val last = uiState.lastScore
                // With no score yet this shows LAST — in dim blue. A score of 82 shows LAST 82/100
                // and the label of Grade.GOOD, in that grade's colour.
                Text(
                    text = if (last == null) "LAST —" else "LAST ${last.score}/100 ${last.grade.label}",
                    color = last?.grade?.let { gradeColor(it) } ?: dimBlue,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
                // Blank feedback adds no line, so the panel stays at two lines.
                if (last != null && last.feedback.isNotBlank()) {
                    Text(text = last.feedback, color = dimBlue, fontSize = 11.sp)
                }
            }
        }

        // API key message from the view model
        uiState.errorMessage?.let {
            // Sits between the score panel and the list whenever errorMessage is non-null; it has
            // no action, so it stays until the state clears it.
            Text(
                text = "⚠ $it",
                modifier = Modifier.fillMaxWidth().background(panelBlue2).padding(horizontal = 16.dp, vertical = 8.dp),
                color = alertRed,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace
            )
        }

        // ── MESSAGES ───────────────────────────────────────────────────────────
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Keys come from each message's id, so ids must be unique in the list; LazyColumn
            // throws on a repeated key. Stable keys also let items keep their place when messages
            // are added.
            items(
                count = uiState.messages.size,
                key = RadioSessionItemKey({ (it as UiChatMessage).id }, uiState.messages),
                contentType = RadioSessionItemContentType(RadioSessionNullItemFunction, uiState.messages),
            ) { index ->
                // Called here rather than handed on: the compiled class has only the composable invoke.
                RadioSessionItemContent(uiState.messages, scenario)(this, index)
            }
        }

        // The indicator animates in and out with isSpeaking and is composed only while visible or
        // animating.
        AnimatedVisibility(visible = uiState.isSpeaking, content = transmittingIndicator)

        // ── STATUS, REPLAY / STOP ──────────────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The first matching case wins, so the order sets priority. While recording, REC shows
            // even if a reply is loading. isProcessing is checked before isLoading, so the scoring
            // text shows when both are true. The permission hint appears only when nothing else is
            // in progress.
            val (status, statusColor) = when {
                uiState.recordingState == RecordingState.RECORDING -> "● REC — release PTT to transmit" to alertRed
                uiState.recordingState == RecordingState.TRANSCRIBING -> "TRANSCRIBING…" to warningAmber
                uiState.isProcessing -> "AWAITING REPLY • SCORING…" to warningAmber
                uiState.isLoading -> "AWAITING REPLY…" to warningAmber
                !uiState.micPermissionGranted -> "🎙 Microphone permission needed — hold PTT to allow" to warningAmber
                else -> "HOLD 🎙 PTT OR TYPE YOUR CALL" to dimBlue
            }
            // weight(1f) takes the row's free width and pushes Stop and Replay to the right edge.
            Text(
                text = status,
                modifier = Modifier.weight(1f),
                color = statusColor,
                fontSize = 10.sp,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 1.sp
            )
            // Stop appears only while speech plays; Replay is always shown and enabled.
            if (uiState.isSpeaking) {
                IconButton(onClick = onStopSpeaking, modifier = Modifier.semantics { contentDescription = "Stop" }) {
                    Icon(Icons.Default.Stop, contentDescription = null, tint = alertRed)
                }
            }
            IconButton(onClick = onReplay, modifier = Modifier.semantics { contentDescription = "Replay" }) {
                Icon(Icons.Default.Replay, contentDescription = null, tint = radarGreen)
            }
        }

        // ── INPUT BAR ──────────────────────────────────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(panelBlue2)
                .border(1.dp, borderBlue, RoundedCornerShape(0.dp))
                .padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The red fill, red border and dark icon are only a visual cue; the press handler
            // decides from recordingState.
            val isRecording = uiState.recordingState == RecordingState.RECORDING
            // Push-to-talk: pressing starts recording, releasing transmits, a cancelled press drops it.
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(CircleShape)
                    .background(if (isRecording) alertRed else panelBlue)
                    .border(2.dp, if (isRecording) alertRed else skyBlue, CircleShape)
                    .pointerInput(Unit) {
                        // pointerInput(Unit) never restarts its detector, so this block is built
                        // once. It reads recordingState through the rememberUpdatedState delegate
                        // at each press, but keeps the three callbacks from the first composition,
                        // so they need to stay the same across recompositions.
                        detectTapGestures(onPress = { offset ->
                            PttPress(recordingState, onStartRecording, onStopRecording, onCancelRecording)(this, offset)
                        })
                    }
                    .semantics { contentDescription = "Push to talk" },
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Default.Mic, contentDescription = null, tint = if (isRecording) deepNavy else skyBlue)
            }
            // A controlled field: it always shows uiState.inputText, so a keystroke appears only
            // after onUpdateInput stores it back into the state.
            OutlinedTextField(
                value = uiState.inputText,
                onValueChange = onUpdateInput,
                modifier = Modifier.weight(1f),
                textStyle = LocalTextStyle.current.copy(fontFamily = FontFamily.Monospace, fontSize = 13.sp),
                placeholder = inputPlaceholder,
                maxLines = 3,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = skyBlue, unfocusedTextColor = textBlue,
                    cursorColor = skyBlue, focusedBorderColor = skyBlue,
                    unfocusedBorderColor = borderBlue
                )
            )
            // Sends the state's inputText exactly as it is; there is no blank check here.
            IconButton(onClick = { onSendMessage(uiState.inputText) }, modifier = Modifier.semantics { contentDescription = "Send" }) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null, tint = skyBlue)
            }
        }
    }
}

/**
 * Picks one of two layouts by role. Any role other than user or assistant is a full-width note.
 * User and assistant become bubbles aligned right and left, each with a header line, the text and,
 * when present, the score with its feedback.
 */
@Composable
fun MessageBubble(message: UiChatMessage, scenario: Scenario) {
    // Briefing, frequency hint and system lines span the list; errors are red.
    if (message.role != "user" && message.role != "assistant") {
        // isError changes only the colours; the text is message.content either way.
        Text(
            text = message.content,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(if (message.isError) alertRed.copy(alpha = 0.1f) else panelBlue)
                .border(1.dp, if (message.isError) alertRed else borderBlue, RoundedCornerShape(8.dp))
                .padding(12.dp),
            color = if (message.isError) alertRed else dimBlue,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace
        )
        // The early return keeps notes out of the bubble layout below.
        return
    }
    // The student's calls sit on the right, the simulated ATC or other pilot on the left.
    val isPilot = message.role == "user"
    // The student's bubble is always sky blue; the other side follows the same role rule as the
    // top bar.
    val color = if (isPilot || scenario.roleType == RoleType.ATC) skyBlue else pilotGold
    // A full-width Box lets contentAlignment put the bubble at the right edge for the pilot and
    // the left edge for the other side.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = if (isPilot) Alignment.CenterEnd else Alignment.CenterStart) {
        // widthIn(max = 300.dp) wraps long calls instead of letting them fill the row.
        Column(
            modifier = Modifier
                .widthIn(max = 300.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(if (isPilot) panelBlue2 else panelBlue)
                .border(1.dp, color.copy(alpha = 0.5f), RoundedCornerShape(10.dp))
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(
                text = when {
                    // The other side's header shows the role and frequency, without the MHz suffix
                    // used in the top bar.
                    !isPilot -> "${scenario.roleType.display}  •  ${scenario.frequency}"
                    // isTranscribed only adds the mic symbol to the pilot's header.
                    message.isTranscribed -> "YOU  🎙"
                    else -> "YOU"
                },
                color = color, fontSize = 9.sp, fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace, letterSpacing = 2.sp
            )
            Text(text = message.content, color = textBlue, fontSize = 14.sp, fontFamily = FontFamily.Monospace)
            // Any message with a scoreResult gets a score line, on either side. A score of 82
            // shows 82/100 and the GOOD label in that grade's colour.
            message.scoreResult?.let { score ->
                Text(
                    text = "${score.score}/100  ${score.grade.label}",
                    color = gradeColor(score.grade), fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
                if (score.feedback.isNotBlank()) Text(text = score.feedback, color = dimBlue, fontSize = 11.sp)
            }
        }
    }
}

/**
 * delay is the StartOffset in milliseconds. Each half cycle fades alpha between 0.2 and 1 over 450
 * ms, so a full pulse takes 900 ms; dots given, say, 0, 150 and 300 peak one after another.
 */
@Composable
fun SpeakingDot(delay: Int) {
    // Each dot pulses on its own offset, so the row ripples while a transmission plays.
    val alpha by rememberInfiniteTransition(label = "speakingDot").animateFloat(
        initialValue = 0.2f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(450), RepeatMode.Reverse, StartOffset(delay)),
        label = "alpha"
    )
    // A 6 dp dot; the only thing that changes is the alpha of its radar-green fill.
    Box(modifier = Modifier.size(6.dp).clip(CircleShape).background(radarGreen.copy(alpha = alpha)))
}

/**
 * grade.color must be a string that android.graphics.Color.parseColor accepts, such as #RRGGBB;
 * any other value throws IllegalArgumentException during composition.
 */
private fun gradeColor(grade: Grade) = Color(android.graphics.Color.parseColor(grade.color))
