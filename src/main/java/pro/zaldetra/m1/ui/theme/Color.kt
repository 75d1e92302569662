package pro.zaldetra.m1.ui.theme

// The files import some colours capitalised and some not: both names stand for one value. They
// live in this file so that their JVM getters, which differ only in case, don't clash.
val vodafoneRed = VodafoneRed
val amber500 = Amber500
val emerald600 = Emerald600
val rose600 = Rose600
val royalBlue600 = RoyalBlue600
val VodafoneDeepRed = vodafoneDeepRed
val VodafoneSoftRed = vodafoneSoftRed
val CoolGray = coolGray
val PureWhite = pureWhite
// The advisor chat's own surfaces.
val LightCanvas = androidx.compose.ui.graphics.Color(0xFFF8FAFC)
val CharcoalInk = androidx.compose.ui.graphics.Color(0xFF1E293B)
val PastelMint = androidx.compose.ui.graphics.Color(0xFFD1FAE5)
val PastelAmber = androidx.compose.ui.graphics.Color(0xFFFEF3C7)
