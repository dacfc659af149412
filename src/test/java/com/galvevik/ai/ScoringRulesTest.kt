package com.galvevik.ai

import com.galvevik.ai.data.model.Grade
import com.galvevik.ai.data.model.ScoreResult
import com.galvevik.ai.data.repository.ScoringRepository.Companion.parseScore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/**
 * Checks parseScore and the grade thresholds directly, without Android. parseScore must find a
 * score object even inside surrounding text such as a code fence, clamp the score to 0 to 100, and
 * throw when no score is given.
 */
class ScoringRulesTest {
    @Test
    fun replyJsonIsReadEvenInsideOtherTextAndScoresStayWithin0To100() {
        assertEquals(ScoreResult(82, "Good readback."),
            parseScore("```json\n{\"score\": 82, \"feedback\": \"Good readback.\"}\n```"))
        // A score of 140 clamps down to 100 and -5 clamps up to 0; feedback may be absent or
        // empty.
        assertEquals(100, parseScore("{\"score\": 140}").score)
        assertEquals(0, parseScore("{\"score\": -5, \"feedback\": \"\"}").score)
    }

    @Test
    fun replyWithoutScoreJsonFails() {
        // Prose containing a number is not accepted; only a JSON score field counts.
        assertThrows(Exception::class.java) { parseScore("Nice call, about 80 out of 100.") }
        assertThrows(Exception::class.java) { parseScore("{\"feedback\": \"no score\"}") }
    }

    @Test
    fun gradeBoundaries() {
        // Each pair sits on both sides of a threshold: 90 is EXCELLENT and 89 GOOD, 75 GOOD and 74
        // PASS, 60 PASS and 59 FAIL.
        val grades = listOf(100, 90, 89, 75, 74, 60, 59, 0).map { ScoreResult(it, "").grade }
        assertEquals(listOf(Grade.EXCELLENT, Grade.EXCELLENT, Grade.GOOD, Grade.GOOD, Grade.PASS, Grade.PASS, Grade.FAIL, Grade.FAIL), grades)
    }
}
