package com.galvevik.ai.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * 飞行员无线电训练Agent配色
 *
 * 航空无线电界面：深色系为主，绿色/蓝色为辅助色，使用琥珀色作为警告色
 */

// 航空风格配色常量
val radarGreen = Color(0xFF00FF88)       // 雷达绿色
val skyBlue = Color(0xFF00C8FF)           // 天空蓝色
val warningAmber = Color(0xFFFF9500)      // 警告琥珀色
val alertRed = Color(0xFFFF3355)          // 警告红色（仅错误提示用）
val deepNavy = Color(0xFF0A0E13)          // 座舱深黑蓝
val panelBlue = Color(0xFF0F1520)         // 面板蓝
val panelBlue2 = Color(0xFF141C2A)        // 深面板
val borderBlue = Color(0xFF1E2D44)        // 边框色
val textBlue = Color(0xFFC8DAF0)          // 主文本色
val dimBlue = Color(0xFF4A6080)           // 暗文本色
val pilotGold = Color(0xFFFFD60A)         // 金色高亮文本

/**
 * Only a dark scheme is defined. Slots not set here keep the Material3 dark defaults. Bright
 * accents get deepNavy text on top for contrast.
 */
private val DarkColorScheme = darkColorScheme(
    primary = skyBlue,
    onPrimary = deepNavy,
    secondary = radarGreen,
    onSecondary = deepNavy,
    tertiary = warningAmber,
    background = deepNavy,
    onBackground = textBlue,
    surface = panelBlue,
    onSurface = textBlue,
    error = alertRed,
)

@Composable
fun GalveVikTheme(
    content: @Composable () -> Unit,
) {
    // Always applies the dark scheme, whatever the system setting. Typography is not passed, so
    // MaterialTheme's default applies.
    MaterialTheme(
        colorScheme = DarkColorScheme,
        content = content,
    )
}
