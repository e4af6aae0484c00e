/*
 * Maps IRC colour codes 0 to 15 to Compose colours by list index. getColor returns
 * Color.Unspecified for any out-of-range code, such as -1 or 16.
 */
package com.branodor

import androidx.compose.ui.graphics.Color

/**
 * Palette de couleurs IRC classique
 */
object MircColors {
    val foreground = listOf(
        Color.White, Color.Black, Color(0xFF000080), Color.Green,
        Color.Red, Color(0xFFA52A2A), Color(0xFF800080), Color(0xFFFFA500),
        Color.Yellow, Color(0xFF00FF00), Color(0xFF008080), Color(0xFFE0FFFF),
        Color.Blue, Color(0xFFFFC0CB), Color.Gray, Color.LightGray
    )
    
    fun getColor(code: Int): Color = 
        if (code in foreground.indices) foreground[code] else Color.Unspecified
}
