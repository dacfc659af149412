/*
 * Holds the radio session's fixed icons, input placeholder and transmitting indicator as top-level
 * composable lambdas, each built once and reused as the same instance. Both icons pass a null
 * contentDescription, so accessibility services treat them as decorative and the surrounding
 * control must carry any label.
 */
package com.galvevik.ai.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvevik.ai.ui.theme.dimBlue
import com.galvevik.ai.ui.theme.radarGreen

/**
 * The AutoMirrored arrow flips direction in right-to-left layouts.
 */
@Stable
internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null,
            tint = dimBlue
        )
}
@Stable
internal val resetIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = null,
            tint = dimBlue
        )
}
/**
 * The AnimatedVisibilityScope receiver means this is the content of an AnimatedVisibility, so it
 * appears and disappears with that block's enter and exit transitions.
 */
@Stable
internal val transmittingIndicator: @Composable AnimatedVisibilityScope.() -> Unit = {
        Row(
            modifier = Modifier.padding(start = 56.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {

            // it runs 0, 1 and 2, so the three dots get 0, 150 and 300, giving each dot its own
            // value.
            repeat(3) { SpeakingDot(it * 150) }
            // The label follows the dots in the same row, and the start padding of 56 dp offsets
            // the whole row from the left edge.
            Text(
                text = "TRANSMITTING",
                color = radarGreen,
                fontSize = 9.sp,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 2.sp
            )
        }
}
/**
 * Material text fields show a placeholder only while the field is empty.
 */
@Stable
internal val inputPlaceholder: @Composable () -> Unit = {
        Text(
            text = "Type your radio call...",
            color = dimBlue,
            fontSize = 13.sp,
            fontFamily = FontFamily.Monospace
        )
}
