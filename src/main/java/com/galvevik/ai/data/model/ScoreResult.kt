/*
 * Holds the judgement of one call; grade is worked out from score on every read, so a score of 74
 * reads as PASS and 75 as GOOD.
 */
package com.galvevik.ai.data.model

/**
 * The judgement of one pilot call: score out of 100, its Grade and a short feedback text.
 */
data class ScoreResult(
    val score: Int,
    val feedback: String
) {
    // 90 and up is EXCELLENT, 75 GOOD, 60 PASS; anything lower FAILs.
    val grade: Grade
        get() = when {
            score >= 90 -> Grade.EXCELLENT
            score >= 75 -> Grade.GOOD
            score >= 60 -> Grade.PASS
            else -> Grade.FAIL
        }
}
