/*
 * Four result grades, each pairing a display label with a hex colour.
 */
package com.galvevik.ai.data.model

enum class Grade(val label: String, val color: String) {
    EXCELLENT("EXCELLENT", "#00FF88"),
    GOOD("GOOD", "#00C8FF"),
    PASS("PASS", "#FF9500"),
    FAIL("FAIL", "#FF3355")
}
