/*
 * Holds a chat reply as nothing more than its list of Choice values.
 */
package com.galvevik.ai.data.model

data class OpenAIResponse(
    val choices: List<Choice>
)
