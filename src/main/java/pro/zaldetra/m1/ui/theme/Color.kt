package pro.zaldetra.m1.ui.theme

// The files import some colours capitalised and some not: both names stand for one value. They
// live in this file so that their JVM getters, which differ only in case, don't clash.
val vodafoneRed = VodafoneRed
val amber500 = Amber500
val emerald600 = Emerald600
val rose600 = Rose600
val royalBlue600 = RoyalBlue600
