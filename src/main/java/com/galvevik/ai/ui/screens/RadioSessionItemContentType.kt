/*
 * Maps a list position to the content type computed for that item.
 */
package com.galvevik.ai.ui.screens

internal class RadioSessionItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
