/*
 * Animates the list scroll to the last message in the captured state; with no messages the target
 * index is -1.
 */
package com.galvevik.ai.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import com.galvevik.ai.viewmodel.RadioUiState
import kotlinx.coroutines.CoroutineScope

internal class RadioSessionScrollToLatest(private val listState: LazyListState, private val uiState: RadioUiState) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        listState.animateScrollToItem(uiState.messages.size - 1)
    }
}
