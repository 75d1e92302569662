/*
 * Declares the app's named colours and wraps content in a single light Material colour scheme.
 */
package pro.zaldetra.m1.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val VodafoneRed = Color(0xFFE60000)
val VodafoneDeepRed = Color(0xFF9E0000)
val VodafoneSoftRed = Color(0xFFFFE5E5)
val CoolGray = Color(0xFF64748B)
val PureWhite = Color(0xFFFFFFFF)
val CardHairline = Color(0xFFE2E8F0)
val Amber500 = Color(0xFFF59E0B)
val Amber600 = Color(0xFFD97706)
val Emerald600 = Color(0xFF059669)
val Rose600 = Color(0xFFE11D48)
val RoyalBlue600 = Color(0xFF2563EB)

/**
 * Only five roles are set here; every other role keeps the default from lightColorScheme.
 */
private val LightColors = lightColorScheme(
    primary = VodafoneRed,
    onPrimary = PureWhite,
    secondary = Emerald600,
    tertiary = Amber600,
    error = Rose600,
)

@Composable
fun ZaldetraERPTheme(content: @Composable () -> Unit) {
    // The same light scheme applies whatever the system dark-mode setting.
    MaterialTheme(colorScheme = LightColors, content = content)
}
