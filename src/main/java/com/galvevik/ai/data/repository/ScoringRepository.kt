/*
 * Scores one pilot call by sending OpenAIRepository a two-message chat: a fixed examiner prompt,
 * then the scenario, the ATC transmission and the call. parseScore then pulls the JSON object out
 * of the reply text. Network failures and unreadable replies both end up as Result.failure.
 */
package com.galvevik.ai.data.repository

import com.galvevik.ai.data.model.ChatMessage
import com.galvevik.ai.data.model.ScoreResult
import com.google.gson.JsonParser

/**
 * Asks the chat endpoint to judge one pilot call against the ATC transmission it answers.
 */
class ScoringRepository {

    /**
     * Each ScoringRepository owns its own OpenAIRepository, which keeps no state; the HTTP client
     * underneath is shared.
     */
    private val openAIRepo = OpenAIRepository()

    /**
     * mapCatching turns a parseScore exception into a failure instead of letting it escape.
     */
    fun scorePilotCall(
        apiKey: String,
        scenarioDesc: String,
        atcContext: String,
        pilotCall: String
    ): Result<ScoreResult> = openAIRepo.sendMessage(
        apiKey,
        listOf(
            ChatMessage("system", SCORING_PROMPT),
            ChatMessage("user", "Scenario: $scenarioDesc\nATC transmission: \"$atcContext\"\nPilot call: \"$pilotCall\"")
        )
    ).mapCatching { parseScore(it) }

    companion object {
        /**
         * The prompt asks for bare JSON, but parseScore still accepts text around the object.
         */
        const val SCORING_PROMPT = "You are an aviation radio examiner scoring a student pilot's call. " +
            "Judge the pilot call against the ATC transmission it answers: readback accuracy of every " +
            "clearance item, callsign, and standard ICAO/Australian phraseology. Reply with JSON only: " +
            "{\"score\": <integer 0-100>, \"feedback\": \"<one short sentence>\"}"

        /** Reads the JSON object in the reply (a model may wrap it in other text); throws when there is none. */
        fun parseScore(reply: String): ScoreResult {
            // Takes the span from the first { to the last }, so 'Sure: {"score": 82, "feedback":
            // "Good"}' parses as the object. With no brace, indexOf returns -1 and substring
            // throws.
            val json = JsonParser.parseString(reply.substring(reply.indexOf('{'), reply.lastIndexOf('}') + 1)).asJsonObject
            // Scores outside the range are clamped, so 120 becomes 100. A missing score throws;
            // missing feedback becomes an empty string.
            return ScoreResult(
                score = json["score"].asInt.coerceIn(0, 100),
                feedback = json["feedback"]?.asString.orEmpty()
            )
        }
    }
}
