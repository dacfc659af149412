/*
 * Two counterpart kinds, ATC or another pilot, each with display text.
 */
package com.galvevik.ai.data.model

enum class RoleType(val display: String) {
    ATC("ATC"),
    PILOT("Other Pilot")
}
