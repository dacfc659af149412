/*
 * Declares two sets of three top-level Compose Color constants, paired by the 80 and 40 suffixes.
 */
package com.galvevik.ai.ui.theme

import androidx.compose.ui.graphics.Color

// 飞行员无线电训练Agent配色方案
val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)

val Purple40 = Color(0xFF6650a4)
val PurpleGrey40 = Color(0xFF625b71)
val Pink40 = Color(0xFF7D5260)
