/*
 * Renders one chat message of a lazy list by index as a message bubble, passing along the
 * session's scenario, which is shared by every item.
 */
package com.galvevik.ai.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.galvevik.ai.data.model.Scenario
import com.galvevik.ai.viewmodel.UiChatMessage

internal class RadioSessionItemContent(private val items: List<UiChatMessage>, private val scenario: Scenario): @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        MessageBubble(
            message = item,
            scenario = scenario
        )
    }
}
