/*
 * Robolectric UI tests for MainActivity's home screen: the startup content, category filtering, a
 * scenario card's accent pixels, saving the API key through its dialog, and the text-to-speech
 * start messages. The helpers at the top work below the UI: savedKey seeds the DataStore key,
 * storedKey reads it back, drawWindow renders the window to a bitmap and ttsStarted fires the
 * engine's init callback. Rule order matters: the key rule, order 0, runs before the compose rule,
 * order 1, launches the activity, so each test starts with the key already set.
 */
package com.galvevik.ai

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.speech.tts.TextToSpeech
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.galvevik.ai.data.model.Scenarios
import com.galvevik.ai.data.repository.SettingsRepository
import com.galvevik.ai.ui.theme.panelBlue
import com.galvevik.ai.viewmodel.RadioUiState
import com.galvevik.ai.viewmodel.RadioViewModel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech

/** Saves key on the device before the activity starts (DataStore keeps values across tests). */
fun savedKey(key: String) = object : ExternalResource() {
    // runBlocking waits for the DataStore write, so the key is stored before the next rule
    // launches the activity.
    override fun before() = runBlocking {
        SettingsRepository(ApplicationProvider.getApplicationContext<Context>()).saveApiKey(key)
    }
}

/**
 * first() returns the current stored value, or an empty string when none is saved, and then stops
 * collecting.
 */
fun storedKey(): String = runBlocking {
    SettingsRepository(ApplicationProvider.getApplicationContext<Context>()).apiKeyFlow.first()
}

/** The activity's window drawn into a bitmap: real pixels in NATIVE graphics mode. captureToImage()
 *  waits for a redraw that never comes under Robolectric's paused looper. */
fun drawWindow(activity: Activity): Bitmap {
    // The bitmap takes the decor view's laid-out size; before layout, width or height is 0 and
    // createBitmap throws.
    val root = activity.window.decorView
    return Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
}

/** The TextToSpeech engine the view model created has started, with status. */
fun ttsStarted(status: Int) = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(status)

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    // Saving an empty string, not leaving the store alone, clears any key an earlier test saved,
    // so the home screen starts unconfigured.
    @get:Rule(order = 0)
    val noKey = savedKey("")

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsEveryScenarioAndTheKeyStatus() {
        rule.onNodeWithText("GalveVik AI").assertIsDisplayed()
        rule.onNodeWithText("⚠ OpenAI API key not set — tap ⚙ to configure").assertIsDisplayed()
        // performScrollToNode fails when no item has the title, so every scenario in Scenarios.all
        // must be reachable by scrolling the one node with a scroll action.
        Scenarios.all.forEach { rule.onNode(hasScrollAction()).performScrollToNode(hasText(it.title)) }
    }

    @Test
    fun categoryChipNarrowsTheList() {
        // onFirst picks a node when several show TOWER; the test relies on the first one being the
        // chip.
        rule.onAllNodesWithText("TOWER").onFirst().performClick()
        rule.onNodeWithText("Takeoff & Departure").assertIsDisplayed()
        // This holds only while Taxi Clearance is outside the TOWER category; ALL brings it back.
        rule.onNodeWithText("Taxi Clearance").assertDoesNotExist()
        rule.onNodeWithText("ALL").performClick()
        rule.onNodeWithText("Taxi Clearance").assertIsDisplayed()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun scenarioCardShowsItsAccentBar() {
        // Matching title and click action together skips other nodes with that text;
        // boundsInWindow uses the same pixel space as the drawn window.
        val card = rule.onNode(hasText("Taxi Clearance") and hasClickAction()).fetchSemanticsNode().boundsInWindow
        val shot = drawWindow(rule.activity)
        // Samples 3 dp inside the card's left edge at its vertical centre, for example 8 px at
        // density 2.625 (7.875 rounded). The pixel must differ from the card's panelBlue
        // background.
        val barX = card.left.toInt() + with(rule.density) { 3.dp.roundToPx() }
        assertNotEquals(panelBlue.toArgb(), shot.getPixel(barX, card.center.y.toInt()))
    }

    @Test
    fun apiKeyDialogSavesOnlyOnSave() {
        rule.onNodeWithContentDescription("Settings").performClick()
        // Types into the dialog's only text field. CANCEL must close it without saving, so the
        // stored key stays the empty one the rule saved.
        rule.onNode(hasSetTextAction()).performTextInput("sk-cancelled")
        rule.onNodeWithText("CANCEL").performClick()
        rule.onNode(isDialog()).assertDoesNotExist()
        assertEquals("", storedKey())

        rule.onNodeWithContentDescription("Settings").performClick()
        // Replacement sets the field to exactly sk-saved, whatever the reopened dialog holds.
        rule.onNode(hasSetTextAction()).performTextReplacement("sk-saved")
        rule.onNodeWithText("SAVE").performClick()
        rule.onNode(isDialog()).assertDoesNotExist()
        rule.onNodeWithText("✓ API key configured  •  GPT-4o ready").assertIsDisplayed()
        // The save's update runs on the main looper, which waitUntil alone does not run.
        rule.waitUntil(5_000) { rule.waitForIdle(); storedKey() == "sk-saved" }
        // The next start (a new activity with a new view model) has the saved key.
        ActivityScenario.launch(MainActivity::class.java).use { next ->
            lateinit var state: StateFlow<RadioUiState>
            // onActivity runs on the main thread and fetches the view model of the newly launched
            // activity, so the check reads state loaded from storage, not the first activity's.
            next.onActivity { state = ViewModelProvider(it)[RadioViewModel::class.java].uiState }
            // Polls until that view model has loaded the key.
            rule.waitUntil(5_000) { rule.waitForIdle(); state.value.apiKey == "sk-saved" }
        }
    }

    @Test
    fun textToSpeechStartProblemsShowOnHome() {
        // Delivers init statuses on the UI thread to the engine the view model created. After
        // SUCCESS the test expects the Australian-voice notice; ERROR should then show the failure
        // notice.
        rule.runOnUiThread { ttsStarted(TextToSpeech.SUCCESS) }
        rule.onNodeWithText("Australian TTS not installed", substring = true).assertIsDisplayed()
        rule.runOnUiThread { ttsStarted(TextToSpeech.ERROR) }
        rule.onNodeWithText("🔊 TTS failed to initialise").assertIsDisplayed()
    }
}
