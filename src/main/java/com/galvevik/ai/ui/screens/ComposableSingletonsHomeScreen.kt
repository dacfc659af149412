/*
 * Holds fixed pieces of UI (a list gap, Save and Cancel labels, and the API key field label and
 * dialog title) as top-level composable lambdas. Each lambda is created once and the same instance
 * is handed to a slot every time, instead of a new lambda on each recomposition.
 */
package com.galvevik.ai.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galvevik.ai.ui.theme.dimBlue
import com.galvevik.ai.ui.theme.skyBlue

/**
 * The LazyItemScope receiver lets this be passed directly as a lazy list item's content, where it
 * adds a 16 dp vertical gap.
 */
@Stable
internal val listSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(16.dp))
}
/**
 * The RowScope receiver matches a Material3 button's content slot; skyBlue monospace sets Save
 * apart from the dimBlue Cancel label.
 */
@Stable
internal val saveButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Save",
            color = skyBlue,
            fontFamily = FontFamily.Monospace
        )
}
@Stable
internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancel",
            color = dimBlue
        )
}
/**
 * Having no receiver, this and the title below fit plain slots such as a text field label or a
 * dialog title.
 */
@Stable
internal val apiKeyFieldLabel: @Composable () -> Unit = {
        Text(
            text = "API Key",
            color = dimBlue
        )
}
@Stable
internal val apiKeyDialogTitle: @Composable () -> Unit = {
        Text(
            text = "OpenAI API Key",
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace
        )
}
