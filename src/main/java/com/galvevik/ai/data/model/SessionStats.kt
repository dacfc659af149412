package com.galvevik.ai.data.model

/**
 * Counts of one radio session; a new session starts from SessionStats().
 */
data class SessionStats(
    val exchangeCount: Int = 0,
    val scoredCount: Int = 0,
    val totalScore: Int = 0,
    val scores: List<Int> = emptyList()
)
