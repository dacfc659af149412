/*
 * Renders one scenario of a lazy list by index, showing its card inside an enter animation (fade
 * plus vertical slide) run in the supplied column scope; tapping the card passes that scenario to
 * the selection callback.
 */
package com.galvevik.ai.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.galvevik.ai.data.model.Scenario

internal class HomeScreenItemContent(
    private val items: List<Scenario>,
    private val columnScope: ColumnScope,
    private val onScenarioSelected: (Scenario) -> Unit
): @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        columnScope.AnimatedVisibility(
            visible = true,
            enter = fadeIn() + slideInVertically()
        ) {
            // The click lambda is remembered per callback and scenario, so recompositions reuse
            // one instance until either changes.
            ScenarioCard(
                scenario = item,
                onClick = remember(onScenarioSelected, item) { { onScenarioSelected(item) } }
            )
        }
    }
}
