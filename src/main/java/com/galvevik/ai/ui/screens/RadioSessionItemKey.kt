/*
 * Maps a list position to the key computed for that message item.
 */
package com.galvevik.ai.ui.screens

internal class RadioSessionItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
