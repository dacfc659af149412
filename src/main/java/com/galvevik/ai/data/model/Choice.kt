package com.galvevik.ai.data.model

/**
 * One element of OpenAIResponse.choices; message is the chat API's key for the reply.
 */
data class Choice(
    val message: ChatMessage
)
