/*
 * Drives MainActivity end to end under Robolectric against a Python stub server that the companion
 * starts once for the whole class, passing its URL to the app through the openai.base.url system
 * property. Each test opens a scenario from the home list with open, sends a call with send or the
 * push-to-talk button, and polls with waitFor for the reply text. It then checks what the screen,
 * the TextToSpeech shadow and the score panel show. The property is shared JVM state, so any test
 * that changes it must put it back.
 */
package com.galvevik.ai

import android.Manifest
import android.content.pm.PackageManager
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.galvevik.ai.data.model.Scenarios
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowTextToSpeech

/** The radio session, through MainActivity, against the OpenAI stand-in of stubs/ on a free local port. */
@RunWith(RobolectricTestRunner::class)
class RadioSessionTest {
    companion object {
        /**
         * Shared by every test in the class; it is started before the first test and destroyed
         * after the last.
         */
        private lateinit var stub: Process

        @BeforeClass @JvmStatic
        fun startStub() {
            // The argument 0 lets the stub take any free port, which it reports on its first line
            // of output.
            stub = ProcessBuilder("python3", "stubs/openai_stub.py", "0").redirectErrorStream(true).start()
            // readLine blocks until that line is printed, so no test starts before the server is
            // listening.
            val port = stub.inputStream.bufferedReader().readLine()
            System.setProperty("openai.base.url", "http://127.0.0.1:$port/v1")
        }

        /**
         * The stub is a separate process and would outlive the test JVM unless destroyed here.
         */
        @AfterClass @JvmStatic
        fun stopStub() = stub.destroy()
    }

    /**
     * Order 0 makes the key rule the outer rule, so its setup runs before the activity rule
     * launches MainActivity.
     */
    @get:Rule(order = 0)
    val key = savedKey("sk-test")

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * first throws NoSuchElementException if no scenario has this id.
     */
    private val emergency = Scenarios.all.first { it.id == "atc_emergency" }
    private val taxi = Scenarios.all.first { it.id == "ground_taxi" }
    /**
     * Uses the most recently created TextToSpeech, which is the activity's once a scenario has
     * been opened.
     */
    private fun tts() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    private fun open(title: String) {
        // A scrolling list may not compose off-screen items, so the title is scrolled into view
        // before it is looked up and clicked.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(title))
        rule.onNodeWithText(title).performClick()
    }

    private fun send(call: String) {
        rule.onNode(hasSetTextAction()).performTextInput(call)
        rule.onNodeWithContentDescription("Send").performClick()
    }

    /**
     * Polls for up to 20 seconds and throws on timeout; substring matching lets a reply be found
     * inside a longer message row.
     */
    private fun waitFor(text: String) = rule.waitUntil(20_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun scenarioOpensWithBriefingAndStarterAndBackReturnsHome() {
        open(emergency.title)
        rule.onNodeWithText(emergency.briefing, substring = true).assertExists()
        rule.onNodeWithText(emergency.starterMessage).assertIsDisplayed()
        // Opening a scenario speaks its starter message aloud as well as showing it.
        assertEquals(emergency.starterMessage, tts().lastSpokenText)
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("GalveVik AI").assertIsDisplayed()

        open(taxi.title)
        rule.onNodeWithText("📻 ${taxi.frequency} MHz", substring = true).assertIsDisplayed()
        // This exercises the system back path rather than the on-screen Back button; the
        // dispatcher is called on the UI thread.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("GalveVik AI").assertIsDisplayed()
    }

    @Test
    fun typedCallGetsASpokenReplyAndCountsUnscoredWithoutAtcTransmission() {
        rule.runOnUiThread { ttsStarted(TextToSpeech.SUCCESS) }
        open(taxi.title)
        // Pressing Send with an empty field must add no YOU entry to the log.
        rule.onNodeWithContentDescription("Send").performClick()
        rule.onNodeWithText("YOU").assertDoesNotExist()

        send("Sydney Ground, VH-ABC, bay 34, request taxi")
        // The expected reply puts the callsign before the station and then repeats the rest of the
        // call: ", bay 34, request taxi" comes back after "roger".
        val reply = "VH-ABC, Sydney Ground, roger, bay 34, request taxi."
        waitFor(reply)
        assertEquals(reply, tts().lastSpokenText)
        rule.onNodeWithText("SCORE").performClick()
        // The exchange is counted, but SCORED stays 0 because this call answers no ATC
        // transmission.
        rule.onNodeWithText("EXCHANGES 1").assertIsDisplayed()
        rule.onNodeWithText("SCORED 0").assertIsDisplayed()
    }

    @Test
    fun failedRequestAndMissingKeyShowTheirMessages() {
        open(taxi.title)
        val url = System.getProperty("openai.base.url")
        // Nothing is expected to listen on port 1, so the request fails and the app shows its
        // error row.
        System.setProperty("openai.base.url", "http://127.0.0.1:1/v1")
        // The finally block puts the stub URL back even if waitFor times out, because later tests
        // in the same JVM read the same property.
        try {
            send("Sydney Ground, VH-ABC, request taxi")
            waitFor("❌ ")
        } finally {
            System.setProperty("openai.base.url", url)
        }

        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithContentDescription("Settings").performClick()
        // Saving an empty field removes the key that the key rule stored, which leads to the
        // settings warning instead of a request.
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNodeWithText("SAVE").performClick()
        open(taxi.title)
        send("Sydney Ground, VH-ABC, request taxi")
        rule.onNodeWithText("⚠ Enter your OpenAI API key in settings ⚙").assertIsDisplayed()
    }

    @Test
    fun answerToAtcIsScoredOnItsCallAndInThePanel() {
        open(emergency.title)
        send("VH-EMG, two souls on board, fuel remaining one hour")
        waitFor("VH-EMG, Brisbane Approach, roger")
        // The stand-in scores the share of the transmission's 13 words read back: 7 of 13.
        rule.onNodeWithText("54/100  FAIL").assertExists()
        rule.onNodeWithText("SCORE").performClick()
        rule.onNodeWithText("EXCHANGES 1").assertIsDisplayed()
        rule.onNodeWithText("SCORED 1").assertIsDisplayed()
        // AVERAGE is taken over scored exchanges only, so with one scored reply it equals that
        // reply's 54; 54 is below the pass mark of 60 that ScoringRulesTest checks, hence FAIL.
        rule.onNodeWithText("AVERAGE 54").assertIsDisplayed()
        rule.onNodeWithText("LAST 54/100 FAIL").assertIsDisplayed()
    }

    @Test
    fun pushToTalkAsksForTheMicThenRecordsAndRejectsAShortPress() {
        // Every read returns zero bytes, so any recording made in this test captures no audio.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean) = 0
        })
        open(taxi.title)
        // A fresh Robolectric app has not been granted RECORD_AUDIO, so the banner shows as soon
        // as the scenario opens.
        rule.onNodeWithText("Microphone permission needed", substring = true).assertIsDisplayed()
        val mic = rule.onNodeWithContentDescription("Push to talk")
        mic.performTouchInput { down(center) }
        mic.performTouchInput { up() }
        // The shadow records the permission request that the press triggered, including its
        // request code.
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())

        // Robolectric does not answer permission dialogs, so the grant is made on the application
        // shadow and the result is delivered by hand with the same request code.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        rule.runOnUiThread {
            rule.activity.onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        // No new press happens between the grant and this check, so the test expects recording to
        // start as soon as the grant arrives.
        rule.onNodeWithText("● REC — release PTT to transmit").assertIsDisplayed()

        rule.onNodeWithContentDescription("Reset").performClick()
        // Pressing and releasing at once, with a source that yields no bytes, must give the
        // too-short error rather than a transmission.
        mic.performTouchInput { down(center) }
        mic.performTouchInput { up() }
        rule.onNodeWithText("❌ Hold PTT while speaking — recording too short").assertIsDisplayed()
    }

    @Test
    fun heldPushToTalkSendsTheTranscribedCall() {
        // The stand-in microphone plays speech synthesised now, as 16 kHz mono 16-bit PCM.
        val speech = File.createTempFile("speech", ".raw")
        // Needs espeak-ng and sox on the PATH; waitFor blocks until the raw file has been written.
        ProcessBuilder("bash", "-c", "espeak-ng -v en-us -s 120 --stdout 'Sydney Ground Victor Hotel Alpha Bravo Charlie request taxi'" +
            " | sox -t wav - -r 16000 -c 1 -b 16 -t raw '${speech.path}'").inheritIO().start().waitFor()
        val pcm = speech.readBytes()
        val played = CountDownLatch(1)
        // Read position into pcm, advanced by each read from the recording thread.
        var position = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Each read copies up to size bytes. At 16000 samples per second and 2 bytes per
                // sample, one second of speech is 32000 bytes, so reads of 3200 bytes use it up in
                // ten calls.
                val n = minOf(size, pcm.size - position)
                // Once the clip is used up, the latch tells the test that all speech has been
                // heard, and the short sleep keeps the recorder's further zero-byte reads from
                // spinning.
                if (n == 0) played.countDown().also { Thread.sleep(10) }
                System.arraycopy(pcm, position, data, offset, n)
                position += n
                return n
            }
        })
        // The permission is granted before opening the scenario, so the press records at once
        // without a permission request.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        open(taxi.title)
        val mic = rule.onNodeWithContentDescription("Push to talk")
        mic.performTouchInput { down(center) }
        // The button stays held until the whole clip has been read, or the test fails after 10
        // seconds.
        assertTrue(played.await(10, TimeUnit.SECONDS))
        mic.performTouchInput { up() }
        // The transcribed call must appear as a spoken YOU row before the reply is awaited.
        waitFor("YOU  🎙")
        waitFor("Sydney Ground, roger")
    }

    @Test
    fun replaySpeaksTheLastTransmissionAndStopEndsIt() {
        rule.runOnUiThread { ttsStarted(TextToSpeech.SUCCESS) }
        open(emergency.title)
        rule.onNodeWithContentDescription("Replay").performClick()
        rule.waitForIdle() // the stand-in engine starts and finishes the replay
        // Opening the scenario speaks the starter once and Replay speaks it again, so it appears
        // twice.
        assertEquals(listOf(emergency.starterMessage, emergency.starterMessage), tts().spokenTextList)

        // The progress listener is called by hand to make the engine report that the replay
        // utterance has started, which shows TRANSMITTING.
        rule.runOnUiThread { tts().utteranceProgressListener.onStart("replay") }
        rule.onNodeWithText("TRANSMITTING").assertIsDisplayed()
        rule.onNodeWithContentDescription("Stop").performClick()
        rule.onNodeWithText("TRANSMITTING").assertDoesNotExist()
        assertTrue(tts().isStopped)
    }

    @Test
    fun resetRestartsTheScenario() {
        open(taxi.title)
        send("Sydney Ground, VH-ABC, request taxi")
        waitFor("VH-ABC, Sydney Ground, roger")
        rule.onNodeWithContentDescription("Reset").performClick()
        rule.onNodeWithText("YOU").assertDoesNotExist()
        // Reset must remove both the user's call and the reply from the log while keeping the
        // scenario header.
        rule.onNodeWithText("VH-ABC, Sydney Ground, roger", substring = true).assertDoesNotExist()
        rule.onNodeWithText("📻 ${taxi.frequency} MHz", substring = true).assertIsDisplayed()
        rule.onNodeWithText("SCORE").performClick()
        // Reset also clears the score panel's exchange count.
        rule.onNodeWithText("EXCHANGES 0").assertIsDisplayed()
    }
}
