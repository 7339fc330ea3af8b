package com.velnoro.p3.ui.designsystem.tokens

import androidx.compose.ui.graphics.Color

/**
 * Every Color below is a 32-bit ARGB literal (0xAARRGGBB), and all use alpha ff, so each is fully
 * opaque. Any transparency has to come from the semantic layer, for example through copy(alpha =
 * ...).
 */
object Palettes {
    /**
     * The shades run from lightest (shade1) to darkest (shade12). The private shades can only be
     * used inside this object, so making one public widens the token surface.
     */
    object PrimaryScale {
        private val shade1 = Color(0xfffcfaff)
        private val shade2 = Color(0xfff8f5ff)
        private val shade3 = Color(0xffede7ff)
        val shade4 = Color(0xffdfd3ff)
        val shade5 = Color(0xffc6b0ff)
        val shade6 = Color(0xffa37eff)
        val shade7 = Color(0xff8d5cff)
        val shade8 = Color(0xff763feb)
        val shade9 = Color(0xff6733d6)
        val shade10 = Color(0xff542f9e)
        val shade11 = Color(0xff45287a)
        val shade12 = Color(0xff301e52)
    }

    object SuccessScale {
        private val shade1 = Color(0xfff5fef8)
        private val shade2 = Color(0xffe9fdf1)
        private val shade3 = Color(0xffd7f9e2)
        private val shade4 = Color(0xff9fecbd)
        val shade5 = Color(0xff6adc9d)
        val shade6 = Color(0xff3ec67e)
        val shade7 = Color(0xff17a95f)
        val shade8 = Color(0xff09894b)
        private val shade9 = Color(0xff076b3e)
        val shade10 = Color(0xff0a5333)
        val shade11 = Color(0xff09442b)
        val shade12 = Color(0xff062d1e)
    }

    /**
     * This object follows the same light-to-dark ramp through shade12. shade13 is pure black and
     * shade14 is pure white; they sit after the ramp rather than at its ends, so their index does
     * not reflect lightness.
     */
    object NeutralScale {
        val shade1 = Color(0xfffcfcfd)
        private val shade2 = Color(0xfff8fafc)
        val shade3 = Color(0xffeef2f6)
        val shade4 = Color(0xffe3e8ef)
        val shade5 = Color(0xffcdd5df)
        val shade6 = Color(0xff9aa4b2)
        val shade7 = Color(0xff727f91)
        val shade8 = Color(0xff4b5565)
        val shade9 = Color(0xff364152)
        val shade10 = Color(0xff1f2838)
        val shade11 = Color(0xff161f30)
        val shade12 = Color(0xff0a101c)
        val shade13 = Color(0xff000000)
        val shade14 = Color(0xffffffff)
    }

    object WarningScale {
        private val shade1 = Color(0xfffffcf5)
        private val shade2 = Color(0xfffffaeb)
        private val shade3 = Color(0xfffef0c7)
        private val shade4 = Color(0xfffedf89)
        val shade5 = Color(0xfffec84b)
        val shade6 = Color(0xfffdb022)
        val shade7 = Color(0xfff79009)
        val shade8 = Color(0xffdc6803)
        private val shade9 = Color(0xffb54708)
        val shade10 = Color(0xff93370d)
        val shade11 = Color(0xff7a2e0e)
        val shade12 = Color(0xff4e1d09)
    }

    object ErrorScale {
        private val shade1 = Color(0xfffffaf9)
        private val shade2 = Color(0xfffef1f0)
        private val shade3 = Color(0xfffee0de)
        private val shade4 = Color(0xfffec6c3)
        val shade5 = Color(0xfffd9890)
        val shade6 = Color(0xfff8655b)
        val shade7 = Color(0xffee3c31)
        val shade8 = Color(0xffd4281d)
        val shade9 = Color(0xffab2017)
        val shade10 = Color(0xff861d17)
        val shade11 = Color(0xff6f2319)
        val shade12 = Color(0xff4b160f)
    }

    /**
     * Unlike the other scales, this one is not a single light-to-dark ramp. Lightness rises and
     * falls across the index, so choose a shade by its value, not by its number.
     */
    object InfoScale {
        val shade1 = Color(0xff00db4d)
        val shade2 = Color(0xff099e35)
        val shade3 = Color(0xff066622)
        val shade4 = Color(0xff004514)
        val shade5 = Color(0xffff4200)
        val shade6 = Color(0xffbf3100)
        val shade7 = Color(0xff852200)
        val shade8 = Color(0xff451c0d)
        val shade9 = Color(0xff0cacd7)
        val shade10 = Color(0xff0a8fb2)
        val shade11 = Color(0xff06566b)
        val shade12 = Color(0xff043d4d)
        val shade13 = Color(0xffff0033)
        val shade14 = Color(0xffbf2645)
        val shade15 = Color(0xff821a2f)
        val shade16 = Color(0xff42141d)
        val shade17 = Color(0xffffb429)
        val shade18 = Color(0xffff004f)
        val shade19 = Color(0xffc4003d)
        val shade20 = Color(0xff89183b)
        val shade21 = Color(0xff4d1325)
        val shade22 = Color(0xff008bff)
        val shade23 = Color(0xff0074d5)
        val shade24 = Color(0xff11558d)
        val shade25 = Color(0xff0e3d65)
        val shade26 = Color(0xffeaf4ff)
    }

    /**
     * These values do not follow a lightness order either. Pick a shade by its literal, not by
     * position.
     */
    object GreyScale {
        val shade1 = Color(0xffe878f1)
        val shade2 = Color(0xffdb3223)
        val shade3 = Color(0xffe19e4a)
        val shade4 = Color(0xffeada57)
        val shade5 = Color(0xff63d442)
        val shade6 = Color(0xff54b6e9)
        val shade7 = Color(0xff224de4)
        val shade8 = Color(0xff871ee6)
    }
}
