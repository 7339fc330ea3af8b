/*
 * Holds the raw colour scales that the semantic tokens draw from, along with role objects that
 * point back into them. Each scale is an object of Compose Color values built from packed
 * literals. The role objects (PrimaryScale's aliases, BrandPalette, SurfacePalette, StatusPalette,
 * OverlayPalette) hold no literals of their own, only references to scale tones. Editing one tone
 * literal therefore moves every role that names it, here and in SemanticColors.
 */
package com.velnoro.p3.ui.designsystem.tokens

import androidx.compose.ui.graphics.Color

object Palettes {
    object PrimaryScale {
        /**
         * Color(Long) reads each literal as 0xAARRGGBB, so the leading ff byte makes the tone
         * fully opaque; every literal in these scales starts with ff.
         */
        val tone1 = Color(0xfffcfaff)
        val tone2 = Color(0xfff8f5ff)
        val tone3 = Color(0xffede7ff)
        val tone4 = Color(0xffdfd3ff)
        val tone5 = Color(0xffc6b0ff)
        val tone6 = Color(0xffa37eff)
        val tone7 = Color(0xff8d5cff)
        val tone8 = Color(0xff763feb)
        val tone9 = Color(0xff6733d6)
        val tone10 = Color(0xff542f9e)
        val tone11 = Color(0xff45287a)
        val tone12 = Color(0xff301e52)

        // The scale's tones under the roles the compact screens name them by.
        val highlightBase = tone6
        /**
         * These aliases sit below the tones they read because object properties initialize in
         * declaration order. Several share a value: primary and highlightStrong are both tone7,
         * and base and highlightBase are both tone6.
         */
        val highlightContrast = tone5
        val highlightStrong = tone7
        val highlightSoft = tone4
        val iconStrong = tone3
        val primary = tone7
        val base = tone6
        val accentText = tone5
    }

    /** The compact screens' brand roles, over the neutral, primary, success and error scales. */
    object BrandPalette {
        /**
         * primaryAccent and secondaryAccent come from NeutralScale rather than PrimaryScale, and
         * brandGreen holds the same value as StatusPalette.success.
         */
        val primaryAccent = NeutralScale.tone10
        val secondaryAccent = NeutralScale.tone9
        val inkSubtle = NeutralScale.tone6
        val brandNeutral = NeutralScale.tone2
        val brandBlue = PrimaryScale.tone7
        val brandBlueDark = PrimaryScale.tone9
        val brandGreen = SuccessScale.tone6
        val brandRed = ErrorScale.tone7
    }

    object SurfacePalette {
        val inkMuted = NeutralScale.tone7
        val inkDisabled = NeutralScale.tone8
    }

    object StatusPalette {
        val success = SuccessScale.tone6
    }

    object OverlayPalette {
        /**
         * copy keeps tone13's colour channels and sets alpha to 0.5, so this fill is half
         * transparent while tone13 itself stays opaque.
         */
        val fillOverlay = NeutralScale.tone13.copy(alpha = 0.5f)
    }

    /**
     * tone1 and tone9 are private, so only code inside this object can read them; WarningScale
     * follows the same pattern.
     */
    object SuccessScale {
        private val tone1 = Color(0xfff5fef8)
        val tone2 = Color(0xffe9fdf1)
        val tone3 = Color(0xffd7f9e2)
        val tone4 = Color(0xff9fecbd)
        val tone5 = Color(0xff6adc9d)
        val tone6 = Color(0xff3ec67e)
        val tone7 = Color(0xff17a95f)
        val tone8 = Color(0xff09894b)
        private val tone9 = Color(0xff076b3e)
        val tone10 = Color(0xff0a5333)
        val tone11 = Color(0xff09442b)
        val tone12 = Color(0xff062d1e)
    }

    /**
     * PrimaryScale, SuccessScale, WarningScale and ErrorScale stop at tone12, while this scale
     * runs to tone14. The role objects read tone2, tone6 through tone10, and tone13.
     */
    object NeutralScale {
        val tone1 = Color(0xfffcfcfd)
        val tone2 = Color(0xfff8fafc)
        val tone3 = Color(0xffeef2f6)
        val tone4 = Color(0xffe3e8ef)
        val tone5 = Color(0xffcdd5df)
        val tone6 = Color(0xff9aa4b2)
        val tone7 = Color(0xff727f91)
        val tone8 = Color(0xff4b5565)
        val tone9 = Color(0xff364152)
        val tone10 = Color(0xff1f2838)
        val tone11 = Color(0xff161f30)
        val tone12 = Color(0xff0a101c)
        val tone13 = Color(0xff000000)
        val tone14 = Color(0xffffffff)
    }

    object WarningScale {
        private val tone1 = Color(0xfffffcf5)
        val tone2 = Color(0xfffffaeb)
        val tone3 = Color(0xfffef0c7)
        val tone4 = Color(0xfffedf89)
        val tone5 = Color(0xfffec84b)
        val tone6 = Color(0xfffdb022)
        val tone7 = Color(0xfff79009)
        val tone8 = Color(0xffdc6803)
        private val tone9 = Color(0xffb54708)
        val tone10 = Color(0xff93370d)
        val tone11 = Color(0xff7a2e0e)
        val tone12 = Color(0xff4e1d09)
    }

    /**
     * ErrorScale feeds brandRed (tone7) and, in SemanticColors, destructiveSubtle and DangerColors
     * (tone11 and tone12).
     */
    object ErrorScale {
        val tone1 = Color(0xfffffaf9)
        val tone2 = Color(0xfffef1f0)
        val tone3 = Color(0xfffee0de)
        val tone4 = Color(0xfffec6c3)
        val tone5 = Color(0xfffd9890)
        val tone6 = Color(0xfff8655b)
        val tone7 = Color(0xffee3c31)
        val tone8 = Color(0xffd4281d)
        val tone9 = Color(0xffab2017)
        val tone10 = Color(0xff861d17)
        val tone11 = Color(0xff6f2319)
        val tone12 = Color(0xff4b160f)
    }

    /**
     * Neither this scale nor GreyScale has role aliases, so a caller names a tone by its index,
     * and inserting a tone would shift every later name.
     */
    object InfoScale {
        val tone1 = Color(0xff00db4d)
        val tone2 = Color(0xff099e35)
        val tone3 = Color(0xff066622)
        val tone4 = Color(0xff004514)
        val tone5 = Color(0xffff4200)
        val tone6 = Color(0xffbf3100)
        val tone7 = Color(0xff852200)
        val tone8 = Color(0xff451c0d)
        val tone9 = Color(0xff0cacd7)
        val tone10 = Color(0xff0a8fb2)
        val tone11 = Color(0xff06566b)
        val tone12 = Color(0xff043d4d)
        val tone13 = Color(0xffff0033)
        val tone14 = Color(0xffbf2645)
        val tone15 = Color(0xff821a2f)
        val tone16 = Color(0xff42141d)
        val tone17 = Color(0xffffb429)
        val tone18 = Color(0xffff004f)
        val tone19 = Color(0xffc4003d)
        val tone20 = Color(0xff89183b)
        val tone21 = Color(0xff4d1325)
        val tone22 = Color(0xff008bff)
        val tone23 = Color(0xff0074d5)
        val tone24 = Color(0xff11558d)
        val tone25 = Color(0xff0e3d65)
        val tone26 = Color(0xffeaf4ff)
    }

    object GreyScale {
        val tone1 = Color(0xffe878f1)
        val tone2 = Color(0xffdb3223)
        val tone3 = Color(0xffe19e4a)
        val tone4 = Color(0xffeada57)
        val tone5 = Color(0xff63d442)
        val tone6 = Color(0xff54b6e9)
        val tone7 = Color(0xff224de4)
        val tone8 = Color(0xff871ee6)
    }
}
