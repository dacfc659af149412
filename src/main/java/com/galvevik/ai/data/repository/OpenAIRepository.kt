/*
 * Carries every OpenAI call. postToOpenAI posts a body to a path under the API root with the key,
 * then returns the reply text or throws; sendMessage builds on it for chat completions. The Gson
 * instance and OkHttp client are file-level singletons shared by every caller, including
 * transcription in WhisperRepository. Each call blocks its thread until the reply arrives or a
 * timeout throws, so callers must run it off Android's main thread.
 */
package com.galvevik.ai.data.repository

import com.galvevik.ai.data.model.ChatMessage
import com.galvevik.ai.data.model.OpenAIRequest
import com.galvevik.ai.data.model.OpenAIResponse
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The OpenAI API root. The system property openai.base.url points runs and tests at another
 * server, such as the stand-in in stubs/; a device leaves it unset.
 */
internal val openAIBaseUrl: String
    get() = System.getProperty("openai.base.url") ?: "https://api.openai.com/v1"

/**
 * Internal so WhisperRepository parses transcription replies with the same instance.
 */
internal val gson = Gson()

/**
 * Only the read timeout is raised, to 60 s, because a reply can take a while to arrive; connect
 * and write timeouts keep OkHttp's defaults.
 */
private val httpClient = OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS).build()

/**
 * Posts body to path under the API root with the key as a Bearer token and returns the reply's
 * text. A non-2xx reply throws with the API's error message.
 */
internal fun postToOpenAI(apiKey: String, path: String, body: RequestBody): String {
    // The URL is plain concatenation, so path must not start with a slash: "chat/completions"
    // becomes the root followed by /chat/completions.
    val request = Request.Builder()
        .url("$openAIBaseUrl/$path")
        .header("Authorization", "Bearer $apiKey")
        .post(body)
        .build()
    // use closes the response and its body on every exit, including the throw below.
    httpClient.newCall(request).execute().use { response ->
        val text = response.body?.string().orEmpty()
        // The body is read before the status check so an error reply's text is still available for
        // the message.
        if (!response.isSuccessful) {
            // Error replies are expected as {"error":{"message":...}}. Any other shape, or text
            // that is not JSON, falls back to the raw body, so a failed call still reads as "HTTP
            // <code>: <text>".
            val message = runCatching {
                JsonParser.parseString(text).asJsonObject["error"].asJsonObject["message"].asString
            }.getOrDefault(text)
            throw IOException("HTTP ${response.code}: $message")
        }
        return text
    }
}

/**
 * Holds no state; every call builds a fresh request and goes through the shared client.
 */
class OpenAIRepository {

    /** Sends the whole chat to the chat completions endpoint; the first choice's text is the reply. */
    fun sendMessage(apiKey: String, messages: List<ChatMessage>): Result<String> = runCatching {
        // The whole history is sent on every call, so the server sees the full conversation each
        // time.
        val body = gson.toJson(OpenAIRequest(messages = messages))
            .toRequestBody("application/json".toMediaType())
        // Transport errors, HTTP errors and parse errors all throw inside runCatching and come
        // back as Result.failure.
        val reply = gson.fromJson(postToOpenAI(apiKey, "chat/completions", body), OpenAIResponse::class.java)
        // No choice, a null message or content, and blank text all end in the same "Empty reply"
        // failure.
        reply.choices.firstOrNull()?.message?.content?.takeIf { it.isNotBlank() }
            ?: throw IOException("Empty reply from OpenAI")
    }
}
