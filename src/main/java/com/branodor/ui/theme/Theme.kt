/*
 * Picks the Material 3 colour scheme from the dark-mode flag and the Android version, then gives
 * that scheme to everything drawn inside content.
 */
package com.branodor.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/**
 * Used only when dynamic colour is off or the device runs below Android 12.
 */
private val DarkColorScheme = darkColorScheme(
    primary = Purple80,
    secondary = PurpleGrey80,
    tertiary = Pink80
)

/**
 * Used for the same cases as DarkColorScheme when the dark-mode flag is off.
 */
private val LightColorScheme = lightColorScheme(
    primary = Purple40,
    secondary = PurpleGrey40,
    tertiary = Pink40
)

/**
 * Material 3 theme of the app; dynamic colours (Android 12+) replace Color.kt's when dynamicColor is on.
 */
@Composable
fun BranodorTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // Dynamic schemes exist only from API 31 (S), so older devices fall back to the fixed
        // schemes even when dynamicColor is true.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            // Read inside composition, which is the only place LocalContext can be read; the
            // dynamic schemes are built from the device's wallpaper.
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
