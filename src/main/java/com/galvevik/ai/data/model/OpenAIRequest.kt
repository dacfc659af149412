/*
 * Chat request body, defaulting to gpt-4o-mini, temperature 0.7, 300 max_tokens.
 */
package com.galvevik.ai.data.model

data class OpenAIRequest(
    val model: String = "gpt-4o-mini",
    val messages: List<ChatMessage>,
    val temperature: Double = 0.7,
    val max_tokens: Int = 300
)
