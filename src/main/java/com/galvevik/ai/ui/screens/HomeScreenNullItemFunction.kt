/*
 * Returns null for every item, ignoring the argument it receives.
 */
package com.galvevik.ai.ui.screens

internal object HomeScreenNullItemFunction : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
