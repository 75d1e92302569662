/*
 * Four fixed colours declared at top level, so any composable can import them without going
 * through the theme.
 */
package pro.zaldetra.m1.ui.theme

// The advisor chat's own surfaces.
val LightCanvas = androidx.compose.ui.graphics.Color(0xFFF8FAFC)
val CharcoalInk = androidx.compose.ui.graphics.Color(0xFF1E293B)
val PastelMint = androidx.compose.ui.graphics.Color(0xFFD1FAE5)
val PastelAmber = androidx.compose.ui.graphics.Color(0xFFFEF3C7)
