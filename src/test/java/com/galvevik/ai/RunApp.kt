/*
 * Launches MainActivity under Robolectric with native graphics and performs up to three optional
 * steps, each driven by a system property: save an API key through the settings dialog, open a
 * scenario by title, and send a call. The steps run in that fixed order, since a call needs an
 * open scenario and a working key. Afterwards it prints the semantics tree and saves a PNG of the
 * window, so the app's state can be inspected without a device.
 */
package com.galvevik.ai

import android.graphics.Bitmap
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric, outside the normal suite (the name does not match surefire's
 * *Test pattern):  mvn -q test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false
 * Prints what the screen shows and writes target/screen.png. -Dapikey=KEY saves a key through the
 * settings dialog, -Dscenario=TITLE opens that scenario and -Dcall=TEXT sends that call and waits
 * for the reply (-Dopenai.base.url=http://127.0.0.1:PORT/v1 points the app at the stand-in of stubs/).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    /**
     * Unlike RadioSessionTest there is no key rule, so a key exists only if the apikey property is
     * given.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        // Each property is optional; an absent one skips its step, so with none set this only
        // prints and captures the home screen.
        System.getProperty("apikey")?.let {
            rule.onNodeWithContentDescription("Settings").performClick()
            // Replacement overwrites any text already in the field instead of appending to it.
            rule.onNode(hasSetTextAction()).performTextReplacement(it)
            rule.onNodeWithText("SAVE").performClick()
        }
        System.getProperty("scenario")?.let {
            rule.onNode(hasScrollAction()).performScrollToNode(hasText(it))
            rule.onNodeWithText(it).performClick()
        }
        System.getProperty("call")?.let {
            rule.onNode(hasSetTextAction()).performTextInput(it)
            rule.onNodeWithContentDescription("Send").performClick()
            // Waits up to 60 seconds, longer than the tests, for the awaiting-reply marker to
            // leave the screen.
            rule.waitUntil(60_000) { rule.onAllNodesWithText("AWAITING REPLY", substring = true).fetchSemanticsNodes().isEmpty() }
        }
        rule.waitForIdle()
        // maxDepth bounds how deep the printed semantics tree goes.
        println(rule.onRoot().printToString(maxDepth = 30))
        // The relative path resolves against the working directory, which is the module directory
        // under Maven.
        val png = File("target/screen.png")
        // PNG is lossless, so the quality value 100 does not change the output.
        png.outputStream().use { drawWindow(rule.activity).compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${png.absolutePath}")
    }
}
