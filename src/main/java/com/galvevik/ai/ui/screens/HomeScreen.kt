/*
 * Renders the start screen: a header that shows whether an API key is present and any
 * text-to-speech error, a row of category chips that filter the scenarios, and a lazy list of
 * scenario cards. HomeScreen keeps only local UI state in remember: whether the dialog is open,
 * whether the key is shown in plain text, a snapshot of the key and the chosen category. The key
 * and the scenarios come in through RadioUiState and go back out through the callbacks. The key
 * dialog edits the key live through onApiKeyChanged. SAVE then calls onApiKeySaved, while CANCEL
 * replays the snapshot taken when the gear button opened the dialog. ScenarioCard draws one
 * scenario and colours its accent bar and badges from the role type and the category.
 */
package com.galvevik.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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

/**
 * Reads all data from uiState and reports every change through the three callbacks. Its remembered
 * values survive recomposition but reset if the screen leaves composition.
 */
@Composable
fun HomeScreen(
    uiState: RadioUiState,
    onScenarioSelected: (Scenario) -> Unit,
    onApiKeyChanged: (String) -> Unit,
    onApiKeySaved: () -> Unit
) {
    // Only the gear button sets this to true; SAVE, CANCEL and outside-tap dismissal all set it
    // back to false.
    var showApiKeyDialog by remember { mutableStateOf(false) }
    // This lives at screen level rather than inside the dialog, so the show or hide choice carries
    // over when the dialog is closed and opened again.
    var passwordVisible by remember { mutableStateOf(false) }
    // The key as it was when the dialog opened; CANCEL and outside taps put it back.
    var keyBeforeEdit by remember { mutableStateOf("") }
    // Chip clicks change this, and the scenario filter compares it with Scenario.category by exact
    // string equality. A scenario whose category is not among the chips therefore only appears
    // under ALL.
    var selectedCategory by remember { mutableStateOf("ALL") }

    // List order sets chip order, left to right. ALL is not a real category: the filter below
    // checks for it and skips filtering.
    val categories = listOf("ALL", "GROUND", "TOWER", "APPROACH", "CENTRE", "TRAFFIC")

    Box(modifier = Modifier.fillMaxSize().background(deepNavy)) {
        Column(modifier = Modifier.fillMaxSize()) {

            // ── TOP BAR ────────────────────────────────────────────────────────
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(panelBlue2, deepNavy)))
                    .border(1.dp, borderBlue, RoundedCornerShape(0.dp))
                    .padding(horizontal = 20.dp, vertical = 16.dp)
            ) {
                Column {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column {
                            Text(
                                text = "GalveVik AI",
                                color = skyBlue,
                                fontSize = 26.sp,
                                fontWeight = FontWeight.Black,
                                fontFamily = FontFamily.Monospace,
                                letterSpacing = 4.sp
                            )
                            Text(
                                text = "YOUR AI-POWERED ATC RADIO SIMULATOR",
                                color = dimBlue,
                                fontSize = 10.sp,
                                fontFamily = FontFamily.Monospace,
                                letterSpacing = 2.sp
                            )
                        }
                        // The snapshot must be taken before the dialog opens, because every
                        // keystroke overwrites uiState.apiKey through onApiKeyChanged. Without the
                        // snapshot, CANCEL would have no earlier key to restore. isBlank treats a
                        // key made only of spaces as unset, which turns the icon red.
                        IconButton(onClick = { keyBeforeEdit = uiState.apiKey; showApiKeyDialog = true }) {
                            Icon(
                                Icons.Default.Settings,
                                contentDescription = "Settings",
                                tint = if (uiState.apiKey.isBlank()) alertRed else dimBlue
                            )
                        }
                    }
                    // The status line uses the same isBlank test as the gear tint, so the two
                    // always agree on whether a key is set.
                    Spacer(Modifier.height(8.dp))
                    // API key status indicator
                    Text(
                        text = if (uiState.apiKey.isBlank())
                            "⚠ OpenAI API key not set — tap ⚙ to configure"
                        else
                            "✓ API key configured  •  GPT-4o ready",
                        color = if (uiState.apiKey.isBlank()) warningAmber else radarGreen,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace
                    )
                    // TTS error display
                    uiState.ttsError?.let { ttsErr ->
                        Spacer(Modifier.height(4.dp))
                        // When ttsError is null, the whole let block is skipped, spacer included,
                        // so the header does not keep an empty gap.
                        Text(
                            text = "🔊 $ttsErr",
                            color = warningAmber,
                            fontSize = 10.sp,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }
            }

            // ── CATEGORY FILTER ────────────────────────────────────────────────
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Tapping a chip only sets selectedCategory. The recomposition that follows
                // recomputes filtered and restyles every chip. Tapping the chip that is already
                // selected changes nothing.
                categories.forEach { cat ->
                    val isSelected = cat == selectedCategory
                    Text(
                        text = cat,
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(if (isSelected) skyBlue else panelBlue2)
                            .border(1.dp, if (isSelected) skyBlue else borderBlue, RoundedCornerShape(4.dp))
                            .clickable { selectedCategory = cat }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        color = if (isSelected) deepNavy else dimBlue,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                        letterSpacing = 1.sp
                    )
                }
            }

            // ── SCENARIO LIST ──────────────────────────────────────────────────
            val filtered = if (selectedCategory == "ALL") uiState.scenarios
            else uiState.scenarios.filter { it.category == selectedCategory }

            // The filtered list is rebuilt on each recomposition. For example, with scenarios in
            // GROUND, TOWER and TOWER and the TOWER chip selected, two cards are shown. With no
            // match, only the footer item remains.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // No key lambda is passed, so the lazy list tracks items by their position; any
                // per-item state would follow the position, not the scenario, when the filter
                // changes. Each card's click lambda captures its own scenario for
                // onScenarioSelected.
                items(filtered) { scenario ->
                    ScenarioCard(scenario = scenario, onClick = { onScenarioSelected(scenario) })
                }
                // The footer is added after the items call, so it is always the last row, even
                // when the filter leaves no scenarios.
                item {
                    Text(
                        text = "Tap any scenario to begin your flight",
                        color = dimBlue,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace,
                        modifier = Modifier.padding(vertical = 8.dp)
                    )
                }
            }
        }

        // ── API KEY DIALOG ─────────────────────────────────────────────────────
        if (showApiKeyDialog) {
            // The text field writes straight into uiState through onApiKeyChanged. CANCEL and
            // outside-tap dismissal hand the key from before the edit back the same way.
            AlertDialog(
                onDismissRequest = { onApiKeyChanged(keyBeforeEdit); showApiKeyDialog = false },
                confirmButton = {
                    TextButton(onClick = { onApiKeySaved(); showApiKeyDialog = false }) { Text("SAVE") }
                },
                dismissButton = {
                    TextButton(onClick = { onApiKeyChanged(keyBeforeEdit); showApiKeyDialog = false }) { Text("CANCEL") }
                },
                title = { Text("OpenAI API Key", fontFamily = FontFamily.Monospace) },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Enter your OpenAI API key (sk-...). It will be stored securely on your device.", color = textBlue, fontSize = 13.sp)
                        // This field is controlled: it shows uiState.apiKey and sends each edit
                        // upward. If the caller does not write the new value back into the state,
                        // the typed text will not appear. The password transformation only masks
                        // what is drawn and leaves the value as it is. KeyboardType.Password tells
                        // the keyboard the input is a password.
                        OutlinedTextField(
                            value = uiState.apiKey,
                            onValueChange = onApiKeyChanged,
                            modifier = Modifier.fillMaxWidth(),
                            textStyle = LocalTextStyle.current.copy(fontFamily = FontFamily.Monospace),
                            label = { Text("API Key", fontFamily = FontFamily.Monospace) },
                            trailingIcon = {
                                IconButton(onClick = { passwordVisible = !passwordVisible }) {
                                    // The icon shows the action the next tap will take:
                                    // VisibilityOff while the key is shown, Visibility while it is
                                    // masked.
                                    Icon(
                                        if (passwordVisible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                                        null, tint = dimBlue
                                    )
                                }
                            },
                            visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                            singleLine = true,
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = skyBlue, unfocusedTextColor = textBlue,
                                cursorColor = skyBlue, focusedBorderColor = skyBlue,
                                unfocusedBorderColor = borderBlue
                            )
                        )
                        Text("GPT-4o is used for best ATC realism. Make sure your key has access.", color = dimBlue, fontSize = 11.sp)
                    }
                },
                containerColor = panelBlue2,
                titleContentColor = skyBlue
            )
        }
    }
}

/**
 * Draws one scenario as a card. The whole card is the click target, and it calls onClick with no
 * argument, so the caller decides which scenario the click refers to.
 */
@Composable
fun ScenarioCard(scenario: Scenario, onClick: () -> Unit) {
    // Only RoleType.ATC gets skyBlue; every other role type falls through to pilotGold.
    val roleColor = if (scenario.roleType == RoleType.ATC) skyBlue else pilotGold

    // These branches use the same category strings as the chips in HomeScreen. Any other value,
    // including a misspelled one, falls to dimBlue. The bar gradient runs from the role colour at
    // the top to this colour at the bottom.
    val categoryColor = when (scenario.category) {
        "GROUND" -> Color(0xFF8B5CF6)
        "TOWER" -> skyBlue
        "APPROACH" -> warningAmber
        "CENTRE" -> radarGreen
        "TRAFFIC" -> pilotGold
        else -> dimBlue
    }

    // Modifier order matters: clip comes before background and clickable, so both the fill and the
    // press ripple stay inside the rounded 10 dp corners. The border is drawn with the same shape
    // so its outline matches the clipped edge.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .clip(RoundedCornerShape(10.dp))
            .background(panelBlue)
            .border(1.dp, borderBlue, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
    ) {
        // Left accent bar
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .width(4.dp)
                .fillMaxHeight()
                .background(Brush.verticalGradient(listOf(roleColor, categoryColor)))
        )

        // The 16 dp start padding leaves clear space after the 4 dp accent bar. The bar's
        // fillMaxHeight follows the height this Row gives the Box (IntrinsicSize.Min above).
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives this column all the width the chevron leaves free, so a long title
            // wraps instead of pushing the chevron out of the card.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // Role badge
                    Text(
                        text = scenario.roleType.display,
                        modifier = Modifier
                            .border(1.dp, roleColor.copy(alpha = 0.5f), RoundedCornerShape(3.dp))
                            .padding(horizontal = 5.dp, vertical = 2.dp),
                        color = roleColor, fontSize = 9.sp, fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace, letterSpacing = 2.sp
                    )
                    // Category badge
                    Text(
                        text = scenario.category,
                        modifier = Modifier
                            .border(1.dp, categoryColor.copy(alpha = 0.5f), RoundedCornerShape(3.dp))
                            .padding(horizontal = 5.dp, vertical = 2.dp),
                        color = categoryColor, fontSize = 9.sp, fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace, letterSpacing = 2.sp
                    )
                }
                // The title has no maxLines limit, so long titles wrap. The card then grows
                // taller, and through IntrinsicSize.Min the accent bar grows with it.
                Text(
                    text = scenario.title,
                    color = textBlue,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(text = scenario.airport, color = dimBlue, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                    // Frequency is placed into the text through its string form, with MHz added
                    // after it. A value whose string form is 118.1 shows as 118.1 MHz.
                    Text(text = "${scenario.frequency} MHz", color = radarGreen, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                }
            }
            // The chevron only signals that the card can be tapped. Its null content description
            // leaves it out of accessibility, because the clickable card already covers the
            // action.
            Icon(Icons.Default.ChevronRight, contentDescription = null, modifier = Modifier.size(20.dp), tint = dimBlue)
        }
    }
}
