/*
 * Maps the raw tone scales of Palettes into named colour groups per theme (light, dark, contrast,
 * accent, neutral and grey), then into role objects such as Text, Icon, Background and Border that
 * each pick single tones from those groups. Every group is a Kotlin object whose stored tone
 * properties are set once, when the object is first accessed. Role objects and short aliases
 * either point at a whole group or hold one of its tones, so a colour reached through a role
 * equals the one reached through its group. Properties written with get() are read again on every
 * access and store nothing. TypographyRole wraps composable lambdas so text styles are read only
 * during composition.
 */
package com.velnoro.p3.ui.designsystem.tokens

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import com.velnoro.music.ui.designsystem.icons.SourceBrandColors

/**
 * Design System Colors - Compose Integration
 * 
 * Groups the palette colors from [Palettes] into color roles per theme
 * for use with Jetpack Compose.
 * 
 * Usage:
 * ```kotlin
 * import com.velnoro.p3.ui.designsystem.tokens.DesignColors
 * 
 * Box(modifier = Modifier.background(DesignColors.LightTheme.LightPrimary.tone5))
 * ```
 */

object DesignColors {
    
    /**
     * A group's tone numbers are its own ordering, not the scale's: LightPrimary.tone3 reads
     * NeutralScale.tone10 while tone4 reads NeutralScale.tone5, so a higher tone number here does
     * not mean a higher scale step.
     */
    object LightTheme {
        object LightPrimary {
            /**
             * Returns the object itself, so a caller can hold or pass the whole group as one
             * value; every group below repeats this getter.
             */
            val instance get() = this
            /** The neutral tint of source icons in their Default appearance. */
            val DefaultSourceColor get() = tone6
            /**
             * DefaultSourceColor above is a getter, so it may be declared before tone6; a stored
             * val in its place would be initialized before tone6 is set.
             */
            val tone1 = Palettes.NeutralScale.tone2
            val tone2 = Palettes.NeutralScale.tone3
            val tone3 = Palettes.NeutralScale.tone10
            /**
             * tone4 and tone7 both read NeutralScale.tone5, so they are the same colour, but each
             * mapping can be changed without affecting the other.
             */
            val tone4 = Palettes.NeutralScale.tone5
            val tone5 = Palettes.NeutralScale.tone4
            val tone6 = Palettes.NeutralScale.tone6
            val tone7 = Palettes.NeutralScale.tone5
            val tone8 = Palettes.NeutralScale.tone7
        }
        
        /**
         * tone1 and tone3 both read PrimaryScale.tone2, and tone2 and tone5 both read
         * PrimaryScale.tone3, so this group holds four distinct colours under six names.
         */
        object LightSecondary {
            val instance get() = this
            val tone1 = Palettes.PrimaryScale.tone2
            val tone2 = Palettes.PrimaryScale.tone3
            val tone3 = Palettes.PrimaryScale.tone2
            val tone4 = Palettes.PrimaryScale.tone4
            val tone5 = Palettes.PrimaryScale.tone3
            val tone6 = Palettes.PrimaryScale.tone5
        }
        
        object LightTertiary {
            val instance get() = this
            val tone1 = Palettes.SuccessScale.tone2
            val tone2 = Palettes.SuccessScale.tone3
            val tone3 = Palettes.SuccessScale.tone4
        }
        
        object LightBackground {
            val instance get() = this
            val tone1 = Palettes.WarningScale.tone2
            val tone2 = Palettes.WarningScale.tone3
            private val tone3 = Palettes.WarningScale.tone4
        }
        
        object LightSurface {
            val instance get() = this
            /**
             * The order runs down the scale here: tone1 is ErrorScale.tone3 and tone2 is
             * ErrorScale.tone2.
             */
            val tone1 = Palettes.ErrorScale.tone3
            val tone2 = Palettes.ErrorScale.tone2

            /** tone1 under the name the privacy disclosure's rows use. */
            val surface get() = tone1
        }
    }
    /**
     * TangleColors is a getter, so each read returns the DarkPrimary object itself and adds no
     * stored state.
     */
    object DarkTheme {
        /** DarkPrimary under the name some callers use. */
        val TangleColors get() = DarkPrimary
        object DarkPrimary {
            val instance get() = this
            /**
             * tone1, NeutralScale.tone1, is the colour that darkPrimaryTone1,
             * Inverse.Secondary.tone8 and most text roles below hold; tone4 and tone7 both read
             * NeutralScale.tone4.
             */
            val tone1 = Palettes.NeutralScale.tone1
            val tone2 = Palettes.NeutralScale.tone13
            val tone3 = Palettes.NeutralScale.tone11
            val tone4 = Palettes.NeutralScale.tone4
            val tone5 = Palettes.NeutralScale.tone3
            val tone6 = Palettes.NeutralScale.tone5
            val tone7 = Palettes.NeutralScale.tone4
            val tone8 = Palettes.NeutralScale.tone6
        }
        
        object DarkSecondary {
            val instance get() = this
            /**
             * tone3 and tone5 both read PrimaryScale.tone2, and tone1 reads the highest step used
             * in this group, PrimaryScale.tone5.
             */
            val tone1 = Palettes.PrimaryScale.tone5
            val tone2 = Palettes.PrimaryScale.tone1
            val tone3 = Palettes.PrimaryScale.tone2
            val tone4 = Palettes.PrimaryScale.tone3
            val tone5 = Palettes.PrimaryScale.tone2
            val tone6 = Palettes.PrimaryScale.tone4
        }
        
        object DarkTertiary {
            val instance get() = this
            /**
             * Unlike the other groups, each tone here comes from a different place: a success
             * step, a warning step, then two error steps.
             */
            val tone1 = Palettes.SuccessScale.tone2
            val tone2 = Palettes.WarningScale.tone2
            val tone3 = Palettes.ErrorScale.tone2
            val tone4 = Palettes.ErrorScale.tone1
        }
    }
    
    /**
     * SurfaceColors, SurfaceTheme's two getters, Contrast.Primary and Background.Fill all lead to
     * the same ContrastPrimary object.
     */
    object ContrastTheme {
        /** ContrastPrimary under the name some callers use for surfaces. */
        val SurfaceColors get() = ContrastPrimary
        object ContrastPrimary {
            val instance get() = this
            /**
             * tone1 to tone8 walk down NeutralScale from tone11 to tone7, mostly two names per
             * step (tone2 and tone3 at tone10, tone4 and tone5 at tone9, tone6 and tone7 at
             * tone8); tone9 and tone10 jump back to NeutralScale.tone1 and tone2.
             */
            val tone1 = Palettes.NeutralScale.tone11
            val tone2 = Palettes.NeutralScale.tone10
            val tone3 = Palettes.NeutralScale.tone10
            val tone4 = Palettes.NeutralScale.tone9
            val tone5 = Palettes.NeutralScale.tone9
            val tone6 = Palettes.NeutralScale.tone8
            val tone7 = Palettes.NeutralScale.tone8
            val tone8 = Palettes.NeutralScale.tone7
            val tone9 = Palettes.NeutralScale.tone1
            val tone10 = Palettes.NeutralScale.tone2
        }
        
        object ContrastSecondary {
            val instance get() = this
            /**
             * Walks down PrimaryScale from tone9 to tone3, with tone2 and tone3 both at tone8 and
             * tone4 and tone5 both at tone7; tone4 is the colour Border.Accent, Border.Brand and
             * Effects read.
             */
            val tone1 = Palettes.PrimaryScale.tone9
            val tone2 = Palettes.PrimaryScale.tone8
            val tone3 = Palettes.PrimaryScale.tone8
            val tone4 = Palettes.PrimaryScale.tone7
            val tone5 = Palettes.PrimaryScale.tone7
            val tone6 = Palettes.PrimaryScale.tone6
            val tone7 = Palettes.PrimaryScale.tone5
            val tone8 = Palettes.PrimaryScale.tone4
            val tone9 = Palettes.PrimaryScale.tone3
        }
        
        object ContrastTertiary {
            val instance get() = this
            val tone1 = Palettes.SuccessScale.tone7
            val tone2 = Palettes.SuccessScale.tone6
            val tone3 = Palettes.SuccessScale.tone5
        }
        
        object ContrastSurface {
            val instance get() = this
            /**
             * tone5 reads ErrorScale.tone4 and tone6 reads ErrorScale.tone5, so the order flips at
             * the end; tone6 is the colour Text.Danger and Text.Status.danger and error read.
             */
            val tone1 = Palettes.ErrorScale.tone8
            val tone2 = Palettes.ErrorScale.tone7
            val tone3 = Palettes.ErrorScale.tone7
            val tone4 = Palettes.ErrorScale.tone6
            val tone5 = Palettes.ErrorScale.tone4
            val tone6 = Palettes.ErrorScale.tone5
        }
        
        object ContrastBackground {
            val instance get() = this
            /**
             * Walks down WarningScale from tone7 to tone5, with tone2 and tone3 both at tone6.
             */
            val tone1 = Palettes.WarningScale.tone7
            val tone2 = Palettes.WarningScale.tone6
            val tone3 = Palettes.WarningScale.tone6
            val tone4 = Palettes.WarningScale.tone5
        }
    }
    /** ContrastPrimary, the surfaces' tones, under the names the compact sheets read them by. */
    object SurfaceTheme {
        /**
         * Both getters return the same object on every read, so SurfacePrimary.tone1 and
         * SurfaceNeutral.tone1 are always equal.
         */
        val SurfacePrimary get() = ContrastTheme.ContrastPrimary
        val SurfaceNeutral get() = ContrastTheme.ContrastPrimary
    }
    object AccentTheme {
        /** AccentPrimary under the name some callers use for dividers. */
        val DividerColors get() = AccentPrimary
        object AccentPrimary {
            val instance get() = this
            /**
             * Reads four consecutive NeutralScale steps, tone6 to tone9, in rising order;
             * Border.Outline holds a reference to this object.
             */
            val tone1 = Palettes.NeutralScale.tone6
            val tone2 = Palettes.NeutralScale.tone7
            val tone3 = Palettes.NeutralScale.tone8
            val tone4 = Palettes.NeutralScale.tone9
        }
        
        object AccentSecondary {
            val instance get() = this
            /**
             * tone1 feeds Surface.Accent.subtle; tone2 feeds Text.Active, Text.Selected and
             * Icon.Selected; tone3 feeds Text.Accent, Text.Brand.cursor, Icon.Accent and
             * Background.Contrast.solid.
             */
            val tone1 = Palettes.PrimaryScale.tone4
            val tone2 = Palettes.PrimaryScale.tone5
            val tone3 = Palettes.PrimaryScale.tone6
            val tone4 = Palettes.PrimaryScale.tone7

            object BrandAccent {
                /**
                 * Reads the same PrimaryScale.tone4 as the enclosing tone1 but is a separate
                 * mapping, so changing one leaves the other as it is.
                 */
                val tone1 = Palettes.PrimaryScale.tone4
            }
        }
        
        object AccentTertiary {
            val instance get() = this
            val tone1 = Palettes.WarningScale.tone3
            val tone2 = Palettes.WarningScale.tone4
        }
        
        object AccentSurface {
            val instance get() = this
            val tone1 = Palettes.ErrorScale.tone3
            private val tone2 = Palettes.ErrorScale.tone4
            val tone3 = Palettes.ErrorScale.tone5
            val tone4 = Palettes.ErrorScale.tone6
        }
    }
    
    object NeutralTheme {
        object NeutralShade {
            val instance get() = this
            /** The brand colours of the source these tones belong to: tone1 to tone4 in order. */
            val SpotifyBrandColors get() = SourceBrandColors(tone1, tone2, tone3, tone4)
            /**
             * Each neutral group maps four scale steps with the last two swapped: tone3 is
             * InfoScale.tone4 and tone4 is InfoScale.tone3, so the brand colours built from tone1
             * to tone4 receive InfoScale 1, 2, 4 and 3 in that order. The brand getter calls
             * SourceBrandColors on every read, and being a getter lets it sit above the tones it
             * reads.
             */
            val tone1 = Palettes.InfoScale.tone1
            val tone2 = Palettes.InfoScale.tone2
            val tone3 = Palettes.InfoScale.tone4
            val tone4 = Palettes.InfoScale.tone3
        }
        
        object NeutralTint {
            val instance get() = this
        
            /** The brand colours of the source these tones belong to: tone1 to tone4 in order. */
        
            val SoundCloudBrandColors get() = SourceBrandColors(tone1, tone2, tone3, tone4)
            /**
             * Same swapped pattern: InfoScale 5, 6, 8, 7.
             */
            val tone1 = Palettes.InfoScale.tone5
            val tone2 = Palettes.InfoScale.tone6
            val tone3 = Palettes.InfoScale.tone8
            val tone4 = Palettes.InfoScale.tone7
        }
        
        object NeutralOutline {
            val instance get() = this
        
            /** The brand colours of the source these tones belong to: tone1 to tone4 in order. */
        
            val BandcampBrandColors get() = SourceBrandColors(tone1, tone2, tone3, tone4)
            /**
             * Same swapped pattern: InfoScale 9, 10, 12, 11.
             */
            val tone1 = Palettes.InfoScale.tone9
            val tone2 = Palettes.InfoScale.tone10
            val tone3 = Palettes.InfoScale.tone12
            val tone4 = Palettes.InfoScale.tone11
        }
        
        object NeutralMuted {
            val instance get() = this
        
            /** The brand colours of the source these tones belong to: tone1 to tone4 in order. */
        
            val YouTubeBrandColors get() = SourceBrandColors(tone1, tone2, tone3, tone4)
            /**
             * Same swapped pattern: InfoScale 13, 14, 16, 15.
             */
            val tone1 = Palettes.InfoScale.tone13
            val tone2 = Palettes.InfoScale.tone14
            val tone3 = Palettes.InfoScale.tone16
            val tone4 = Palettes.InfoScale.tone15
        }
        
        object NeutralFaint {
            val instance get() = this
        
            /** The brand colours of the source these tones belong to: tone1 to tone4 in order. */
        
            val FilesBrandedColor get() = SourceBrandColors(tone1, tone2, tone3, tone4)
            /**
             * tone2 to tone4 read tone1, which is declared above them and so is already set when
             * they are initialized; the brand colours here are four copies of InfoScale.tone17.
             */
            val tone1 = Palettes.InfoScale.tone17
            val tone2 = tone1
            val tone3 = tone1
            val tone4 = tone1
        }
        
        object NeutralInk {
            val instance get() = this
            /**
             * Same swapped pattern (InfoScale 18, 19, 21, 20), but this group has no brand-colour
             * getter.
             */
            val tone1 = Palettes.InfoScale.tone18
            val tone2 = Palettes.InfoScale.tone19
            val tone3 = Palettes.InfoScale.tone21
            val tone4 = Palettes.InfoScale.tone20
        }
        
        object NeutralHighlight {
            val instance get() = this
        
            /** The brand colours of the source these tones belong to: tone1 to tone4 in order. */
        
            val ITunesBrandColors get() = SourceBrandColors(tone1, tone2, tone3, tone4)
            /**
             * Same swapped pattern: InfoScale 22, 23, 25, 24.
             */
            val tone1 = Palettes.InfoScale.tone22
            val tone2 = Palettes.InfoScale.tone23
            val tone3 = Palettes.InfoScale.tone25
            val tone4 = Palettes.InfoScale.tone24
            private val tone5 = Palettes.InfoScale.tone26
        }
        
        object NeutralBorder {
            val instance get() = this
            /** The brand colours of the source these tones belong to: tone1 to tone4 in order. */
            val FallbackBrandColors get() = SourceBrandColors(tone1, tone2, tone3, tone4)
            /**
             * Unlike the other neutral groups, it reads NeutralScale, not InfoScale, and in no
             * running order: tone13, tone5, tone9, tone8.
             */
            val tone1 = Palettes.NeutralScale.tone13
            val tone2 = Palettes.NeutralScale.tone5
            val tone3 = Palettes.NeutralScale.tone9
            val tone4 = Palettes.NeutralScale.tone8
        }
    }
    
    object PaletteColors {
        val instance get() = this
        /**
         * shade1 to shade8 map one to one onto GreyScale tone1 to tone8.
         */
        val shade1 = Palettes.GreyScale.tone1
        val shade2 = Palettes.GreyScale.tone2
        val shade3 = Palettes.GreyScale.tone3
        val shade4 = Palettes.GreyScale.tone4
        val shade5 = Palettes.GreyScale.tone5
        val shade6 = Palettes.GreyScale.tone6
        val shade7 = Palettes.GreyScale.tone7
        val shade8 = Palettes.GreyScale.tone8
        
        // Shades are numbered 1 to 8; any other number has no color.
        fun colorAt(shade: Int): Color? = when (shade) {
            // Worked example: colorAt(3) returns shade3, which is GreyScale.tone3, while
            // colorAt(0) or colorAt(9) falls to else and returns null, so callers must handle a
            // nullable Color.
            1 -> shade1
            2 -> shade2
            3 -> shade3
            4 -> shade4
            5 -> shade5
            6 -> shade6
            7 -> shade7
            8 -> shade8
            else -> null
        }
    }

    // ───────── Short paths and roles that callers read ─────────
    val DarkPrimary = DarkTheme.DarkPrimary
    /**
     * These vals are set when DesignColors is first accessed: the group aliases hold the nested
     * objects themselves, and darkPrimaryTone1 holds the Color value of DarkPrimary.tone1.
     */
    val DarkTertiary = DarkTheme.DarkTertiary
    val ContrastPrimary = ContrastTheme.ContrastPrimary
    val ContrastSecondary = ContrastTheme.ContrastSecondary
    val darkPrimaryTone1 = DarkTheme.DarkPrimary.tone1

    /**
     * Dark, Light and Contrast expose theme groups under shorter names; Light has only Primary and
     * Secondary, and Contrast only Primary.
     */
    object Dark {
        val Primary = DarkTheme.DarkPrimary
        val Secondary = DarkTheme.DarkSecondary
        val Tertiary = DarkTheme.DarkTertiary
    }

    object Light {
        val Primary = LightTheme.LightPrimary
        val Secondary = LightTheme.LightSecondary
    }

    object Contrast {
        val Primary = ContrastTheme.ContrastPrimary
    }

    /** Light roles over a dark layer (a shade over artwork). */
    object Inverse {
        object Secondary {
            /**
             * Resolves through DarkPrimary.tone1 to NeutralScale.tone1, despite the tone8 name.
             */
            val tone8 = DarkTheme.DarkPrimary.tone1
        }
    }

    /** DarkTheme's groups under the names some callers read them by. */
    object dark {
        val primary = DarkTheme.DarkPrimary
        val secondary = DarkTheme.DarkSecondary
    }

    /** Text styles by role (title, body) and weight, as the live-write section names them. */
    object Typography {
        object Title {
            /**
             * The lambdas defer reading TangleTypography until small, medium or strong is read
             * during composition, so instance can be built when Title is first accessed, outside
             * any composition.
             */
            val instance = TypographyRole(smallStyle = { TangleTypography.titleSmall }, mediumStyle = { TangleTypography.titleMedium }, strongStyle = { TangleTypography.titleMedium })
        }
        object Body {
            /**
             * Each weight maps to its own body style: bodySmall, bodyMedium and bodyStrong.
             */
            val instance = TypographyRole(smallStyle = { TangleTypography.bodySmall }, mediumStyle = { TangleTypography.bodyMedium }, strongStyle = { TangleTypography.bodyStrong })
        }
    }

    /** Text colours by role: light tones of DarkPrimary on the dark surfaces of ContrastPrimary. */
    object Text {
        object Neutral {
            /**
             * Trace: secondary reads DarkPrimary.tone4, which is NeutralScale.tone4; primary,
             * strong, input and primaryHover end at NeutralScale.tone1, secondaryHover at tone3,
             * tertiary at tone5, and muted and disabled at tone6.
             */
            val primary = DarkTheme.DarkPrimary.tone1
            val strong = DarkTheme.DarkPrimary.tone1
            val input = DarkTheme.DarkPrimary.tone1
            val primaryHover = DarkTheme.DarkPrimary.tone1
            val secondary = DarkTheme.DarkPrimary.tone4
            val body = DarkTheme.DarkPrimary.tone4
            val secondaryHover = DarkTheme.DarkPrimary.tone5
            val tertiary = DarkTheme.DarkPrimary.tone6
            val muted = DarkTheme.DarkPrimary.tone8
            val disabled = DarkTheme.DarkPrimary.tone8
        }
        object Primary {
            /**
             * regular, color and tone1 are all DarkPrimary.tone1, and tone1 and tone4 keep the
             * DarkPrimary tone numbers they read.
             */
            val regular = DarkTheme.DarkPrimary.tone1
            val color = DarkTheme.DarkPrimary.tone1
            val muted = DarkTheme.DarkPrimary.tone8
            val tone1 = DarkTheme.DarkPrimary.tone1
            val tone4 = DarkTheme.DarkPrimary.tone4
        }
        object Active {
            /**
             * Named after the AccentSecondary tone it reads, which is PrimaryScale.tone5;
             * Text.Selected.primary resolves to the same colour.
             */
            val tone2 = AccentTheme.AccentSecondary.tone2
        }
        object Secondary {
            val regular = DarkTheme.DarkPrimary.tone4
            val mutedColor = DarkTheme.DarkPrimary.tone8
        }
        object Default {
            /**
             * Default, Text.Neutral and Content.Neutral pick the same three DarkPrimary tones, 1,
             * 4 and 6, for primary, secondary and tertiary.
             */
            val primary = DarkTheme.DarkPrimary.tone1
            val secondary = DarkTheme.DarkPrimary.tone4
            val tertiary = DarkTheme.DarkPrimary.tone6
        }
        object Body {
            val primary = DarkTheme.DarkPrimary.tone1
            /**
             * lowContrast and disabled both reach NeutralScale.tone6 through DarkPrimary.tone8.
             */
            val lowContrast = DarkTheme.DarkPrimary.tone8
            val secondary = DarkTheme.DarkPrimary.tone4
            val disabled = DarkTheme.DarkPrimary.tone8
        }
        object Title {
            val primary = DarkTheme.DarkPrimary.tone1
        }
        object Foundation {
            val PrimaryTone1 = DarkTheme.DarkPrimary.tone1
        }
        object Label {
            /**
             * Each name spells out the DarkPrimary tone it reads: tone3 is NeutralScale.tone11,
             * tone6 is NeutralScale.tone5 and tone7 is NeutralScale.tone4.
             */
            val darkPrimaryTone3 = DarkTheme.DarkPrimary.tone3
            val darkPrimaryTone6 = DarkTheme.DarkPrimary.tone6
            val darkPrimaryTone7 = DarkTheme.DarkPrimary.tone7
        }
        object Accent {
            /**
             * Both names resolve through AccentSecondary.tone3 to PrimaryScale.tone6, as
             * Brand.cursor does.
             */
            val primary = AccentTheme.AccentSecondary.tone3
            val regular = AccentTheme.AccentSecondary.tone3
        }
        object Selected {
            val primary = AccentTheme.AccentSecondary.tone2
        }
        object Brand {
            val cursor = AccentTheme.AccentSecondary.tone3
        }
        object Subtle {
            val primary = DarkTheme.DarkPrimary.tone4
        }
        object Danger {
            /**
             * Like Status.danger and Status.error, both read ContrastSurface.tone6, which is
             * ErrorScale.tone5.
             */
            val primary = ContrastTheme.ContrastSurface.tone6
            val tertiary = ContrastTheme.ContrastSurface.tone6
        }
        object Status {
            /**
             * Resolves through ContrastTertiary.tone3 to SuccessScale.tone5.
             */
            val success = ContrastTheme.ContrastTertiary.tone3
            val danger = ContrastTheme.ContrastSurface.tone6
            val error = ContrastTheme.ContrastSurface.tone6
        }
    }

    /** Icon colours by role, from LightPrimary as the icon roles in SemanticColors. */
    object Icon {
        object Neutral {
            /**
             * Through LightPrimary, hover is NeutralScale.tone2, primary NeutralScale.tone5,
             * secondary NeutralScale.tone6, and tertiary and disabled NeutralScale.tone7; only
             * onAccent comes from DarkPrimary, NeutralScale.tone1.
             */
            val hover = LightTheme.LightPrimary.tone1
            val primary = LightTheme.LightPrimary.tone4
            val secondary = LightTheme.LightPrimary.tone6
            val tertiary = LightTheme.LightPrimary.tone8
            val disabled = LightTheme.LightPrimary.tone8
            val onAccent = DarkTheme.DarkPrimary.tone1
        }
        object Tint {
            /**
             * primaryLightTone5 reads LightPrimary.tone5, which is NeutralScale.tone4, one step
             * below primaryLightTone4's NeutralScale.tone5.
             */
            val primaryLightTone3 = LightTheme.LightPrimary.tone3
            val primaryLightTone4 = LightTheme.LightPrimary.tone4
            val primaryLightTone5 = LightTheme.LightPrimary.tone5
            val primaryLightTone6 = LightTheme.LightPrimary.tone6
        }
        object Accent {
            val primary = AccentTheme.AccentSecondary.tone3
            /**
             * Resolves through LightSecondary.tone4 to PrimaryScale.tone4.
             */
            val secondaryLight = LightTheme.LightSecondary.tone4
        }
        object Selected {
            val primary = AccentTheme.AccentSecondary.tone2
        }
    }

    /** Background colours by role, from the dark ContrastPrimary surfaces. */
    object Background {
        /**
         * Fill holds the whole ContrastPrimary group, not one tone, so callers choose a tone from
         * it.
         */
        val Fill = ContrastTheme.ContrastPrimary
        object Neutral {
            /**
             * surface resolves to NeutralScale.tone11; surfaceHover, surfaceSubtle and field to
             * NeutralScale.tone10; surfaceHighlight and fieldActive to NeutralScale.tone9.
             */
            val surface = ContrastTheme.ContrastPrimary.tone1
            val surfaceHover = ContrastTheme.ContrastPrimary.tone3
            val surfaceSubtle = ContrastTheme.ContrastPrimary.tone3
            val field = ContrastTheme.ContrastPrimary.tone3
            val surfaceHighlight = ContrastTheme.ContrastPrimary.tone5
            val fieldActive = ContrastTheme.ContrastPrimary.tone5
        }
        object Interactive {
            /**
             * rest draws nothing over what lies beneath, and hovered fills with
             * ContrastPrimary.tone3.
             */
            val rest = Color.Transparent
            val hovered = ContrastTheme.ContrastPrimary.tone3
        }
        object Brand {
            /**
             * Resolves through ContrastSecondary.tone1 to PrimaryScale.tone9.
             */
            val selected = ContrastTheme.ContrastSecondary.tone1
        }
        object Surface {
            /**
             * Same tone as Surface.Elevated.fill, ContrastPrimary.tone3.
             */
            val base = ContrastTheme.ContrastPrimary.tone3
        }
        object Contrast {
            val solid = AccentTheme.AccentSecondary.tone3
        }
    }

    /** Border colours by role. */
    object Border {
        /**
         * Holds the AccentPrimary group object, the same one AccentTheme.DividerColors returns.
         */
        val Outline = AccentTheme.AccentPrimary
        object Neutral {
            /**
             * primary resolves to NeutralScale.tone8 and outline to NeutralScale.tone9; subtle and
             * divider, like every entry in Divider and Subtle below, read ContrastPrimary.tone3,
             * NeutralScale.tone10.
             */
            val primary = ContrastTheme.ContrastPrimary.tone7
            val outline = ContrastTheme.ContrastPrimary.tone5
            val subtle = ContrastTheme.ContrastPrimary.tone3
            val divider = ContrastTheme.ContrastPrimary.tone3
        }
        object Divider {
            val base = ContrastTheme.ContrastPrimary.tone3
            val subtle = ContrastTheme.ContrastPrimary.tone3
        }
        object Subtle {
            val line = ContrastTheme.ContrastPrimary.tone3
            val dividerColor = ContrastTheme.ContrastPrimary.tone3
        }
        object Accent {
            /**
             * Accent.primary, Brand.focus and Effects' focusRing all read ContrastSecondary.tone4,
             * which is PrimaryScale.tone7.
             */
            val primary = ContrastTheme.ContrastSecondary.tone4
        }
        object Brand {
            val focus = ContrastTheme.ContrastSecondary.tone4
        }
        object Danger {
            /**
             * Resolves through ContrastSurface.tone2 to ErrorScale.tone7.
             */
            val primary = ContrastTheme.ContrastSurface.tone2
        }
    }

    /** Content colours: the text tones by emphasis, also reached by their tone numbers. */
    object Content {
        object Neutral {
            /**
             * The tone-numbered names give the same colours as the emphasis names: tone1 equals
             * primary, tone4 secondary and tone6 tertiary.
             */
            val primary = DarkTheme.DarkPrimary.tone1
            val secondary = DarkTheme.DarkPrimary.tone4
            val tertiary = DarkTheme.DarkPrimary.tone6
            val tone1 = DarkTheme.DarkPrimary.tone1
            val tone4 = DarkTheme.DarkPrimary.tone4
            val tone6 = DarkTheme.DarkPrimary.tone6
        }
        /** Content drawn on an accent surface. */
        object OnAccent {
            val strong = DarkTheme.DarkPrimary.tone1
        }
    }

    object Surface {
        object Elevated {
            /**
             * fill and Muted.highlight read ContrastPrimary tone3 and tone2, which both map to
             * NeutralScale.tone10, so they are the same colour.
             */
            val fill = ContrastTheme.ContrastPrimary.tone3
        }
        object Accent {
            /**
             * Resolves through AccentSecondary.tone1 to PrimaryScale.tone4.
             */
            val subtle = AccentTheme.AccentSecondary.tone1
        }
        object Muted {
            val highlight = ContrastTheme.ContrastPrimary.tone2
        }
    }

    object Effects {
        object EffectColors {
            val focusRing = ContrastTheme.ContrastSecondary.tone4
        }
    }
}

/** One text role's styles by weight. */
class TypographyRole(
    private val smallStyle: @Composable () -> TextStyle,
    private val mediumStyle: @Composable () -> TextStyle,
    private val strongStyle: @Composable () -> TextStyle,
) {
    val small: TextStyle @Composable get() = smallStyle()
    val medium: TextStyle @Composable get() = mediumStyle()
    val strong: TextStyle @Composable get() = strongStyle()
}
