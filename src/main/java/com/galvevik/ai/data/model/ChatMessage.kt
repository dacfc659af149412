/*
 * Holds one chat turn as a role string plus its text content.
 */
package com.galvevik.ai.data.model

data class ChatMessage(
    val role: String,
    val content: String
)
