/*
 * Holds one chat bubble. When no id is given, each new instance takes the next value of the shared
 * _msgIdCounter, and the optional score is attached afterwards by copy().
 */
package com.galvevik.ai.viewmodel

import com.galvevik.ai.data.model.ScoreResult

data class UiChatMessage(
    val id: Long = _msgIdCounter.incrementAndGet(),
    val role: String,
    val content: String,
    val isError: Boolean = false,
    val isTranscribed: Boolean = false,   // 是否语音转录的消息
    val scoreResult: ScoreResult? = null   // 该条消息对应的评分
)
