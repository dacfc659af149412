package com.galvevik.ai.data.model

// ─── Domain Models ───────────────────────────────────────────────────────────

data class Scenario(
    val id: String,
    val title: String,
    val roleType: RoleType,
    val airport: String,
    val frequency: String,
    val category: String,
    val systemPrompt: String,
    val briefing: String,
    val starterMessage: String   // What the simulated ATC or other pilot says first; empty if it waits for the student
)
