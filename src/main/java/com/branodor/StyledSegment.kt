package com.branodor

import androidx.compose.ui.graphics.Color

/**
 * A run of text in one mIRC style; Color.Unspecified means the default colour.
 */
data class StyledSegment(
    val text: String,
    val isBold: Boolean = false,
    val isItalic: Boolean = false,
    val isUnderline: Boolean = false,
    val foregroundColor: Color = Color.Unspecified,
    val backgroundColor: Color = Color.Unspecified
)
