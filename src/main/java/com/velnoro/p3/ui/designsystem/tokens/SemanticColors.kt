/*
 * Maps component roles onto tones from the DesignColors themes and the Palettes scales. Each
 * nested object groups one component family: dialog, text, border, card and button, chip, icon and
 * input colours. Plain vals alias a single tone, while ActionRoleTokens, BadgeRoleTokens and
 * DialogRoleTokens bundle the colours of one control or dialog. The only derived values come from
 * Color.copy and input1.copy; everything else is a reference read when its object is first
 * touched. Many roles share one tone, so changing a theme tone moves every role that names it.
 */
package com.velnoro.p3.ui.designsystem.tokens

import androidx.compose.ui.graphics.Color
import com.velnoro.p3.ui.designsystem.tokens.DesignColors.AccentTheme.AccentPrimary
import com.velnoro.p3.ui.designsystem.tokens.DesignColors.AccentTheme.AccentSecondary
import com.velnoro.p3.ui.designsystem.tokens.DesignColors.ContrastTheme.ContrastBackground
import com.velnoro.p3.ui.designsystem.tokens.DesignColors.ContrastTheme.ContrastPrimary
import com.velnoro.p3.ui.designsystem.tokens.DesignColors.ContrastTheme.ContrastSecondary
import com.velnoro.p3.ui.designsystem.tokens.DesignColors.ContrastTheme.ContrastSurface
import com.velnoro.p3.ui.designsystem.tokens.DesignColors.ContrastTheme.ContrastTertiary
import com.velnoro.p3.ui.designsystem.tokens.DesignColors.DarkTheme.DarkPrimary
import com.velnoro.p3.ui.designsystem.tokens.DesignColors.DarkTheme.DarkSecondary
import com.velnoro.p3.ui.designsystem.tokens.DesignColors.DarkTheme.DarkTertiary
import com.velnoro.p3.ui.designsystem.tokens.DesignColors.LightTheme.LightBackground
import com.velnoro.p3.ui.designsystem.tokens.DesignColors.LightTheme.LightPrimary
import com.velnoro.p3.ui.designsystem.tokens.DesignColors.LightTheme.LightSecondary
import com.velnoro.p3.ui.designsystem.tokens.DesignColors.LightTheme.LightSurface
import com.velnoro.p3.ui.designsystem.tokens.DesignColors.LightTheme.LightTertiary

object SemanticColors {

    // ───────── BUTTONS ───────────────────────────────────────────────────
    object ButtonColors2 {
        /**
         * The three named arguments keep their declared positions, so the fourth value can follow
         * unnamed and binds to whichever parameter DialogRoleTokens declares fourth; reordering
         * the named ones would stop this compiling. copy keeps each base colour's channels and
         * sets alpha to 0.7 or 0.15.
         */
        val dialog = DialogRoleTokens(
            overlay = ContrastPrimary.tone1.copy(alpha = 0.7f),
            surface = ContrastPrimary.tone5,
            border = AccentPrimary.tone3,
            DarkPrimary.tone1.copy(alpha = 0.15f),
        )
    }

    /** The table row colours, for callers that reach them through SemanticColors. */
    val RowColors get() = com.velnoro.p3.ui.designsystem.tokens.RowColors

    // ───────── TEXT ───────────────────────────────────────────────────────
    object TextColors {
        /**
         * text1 is the same tone as border1 and the dialog overlay's base. text10,
         * DarkPrimary.tone1, matches the text of several card and button sets, among them action1
         * and brandFilled.
         */
        val text1 = ContrastPrimary.tone1
        val text2 = AccentPrimary.tone3
        val text3 = ContrastPrimary.tone7
        val text4 = ContrastPrimary.tone8
        val text5 = ContrastPrimary.tone9
        val text6 = LightPrimary.tone3
        val text7 = ContrastPrimary.tone5
        val text8 = AccentSecondary.tone1
        private val darkTone6 = DarkPrimary.tone6
        private val darkTone8 = DarkPrimary.tone8
        val text9 = ContrastSecondary.tone8
        val text10 = DarkPrimary.tone1
    }

    // ───────── BORDERS ────────────────────────────────────────────────────
    object BorderColors {
        /**
         * border2 equals the private contrastTone3 beside it. border3 and border4 match chip1 and
         * chipBorder, and border6 is the same value as input4.
         */
        val border1 = ContrastPrimary.tone1
        private val contrastTone3 = ContrastPrimary.tone3
        val border2 = ContrastPrimary.tone3
        val border3 = ContrastSecondary.tone3
        val border4 = ContrastSecondary.tone4
        val border5 = AccentPrimary.tone4
        private val darkTone6 = DarkPrimary.tone6
        private val darkTone1 = DarkPrimary.tone1
        private val darkTone4 = DarkPrimary.tone4
        private val darkTone8 = DarkPrimary.tone8
        val border6 = LightBackground.tone1
        val border7 = LightPrimary.tone8
    }

    // ───────── CARDS ───────────────────────────────────────────────────────
    object CardColors {
        // ─────── 1. Actionable Surface
        val action1 = ActionRoleTokens(
            background = ContrastSecondary.tone8,
            backgroundHover = ContrastSecondary.tone9,
            text = DarkPrimary.tone1,
            icon = LightPrimary.tone1
        )

        // ─────── 2. Neutral Raised Surface
        val action2 = ActionRoleTokens(
            background = ContrastSecondary.tone3,
            backgroundHover = ContrastSecondary.tone4,
            text = DarkSecondary.tone2,
            icon = LightSecondary.tone1
        )

        // ─────── 3. Ghost Hover Interactive
        val action3 = ActionRoleTokens(
            background = null,
            backgroundHover = ContrastSecondary.tone1,
            text = DarkSecondary.tone4,
            textHover = DarkSecondary.tone5,
            icon = LightSecondary.tone4,
            iconHover = LightSecondary.tone5
        )

        // ─────── 4. Primary Interactive Surface
        val action4 = ActionRoleTokens(
            background = ContrastPrimary.tone9,
            backgroundHover = ContrastPrimary.tone10,
            text = DarkPrimary.tone3,
            icon = LightPrimary.tone3
        )

        // ─────── 5. Strong Subtle Surface
        val action5 = ActionRoleTokens(
            background = ContrastPrimary.tone7,
            backgroundHover = ContrastPrimary.tone8,
            text = DarkPrimary.tone4,
            icon = LightPrimary.tone4
        )

        // ─────── 6. Passive Filled Card
        val action6 = ActionRoleTokens(
            background = null,
            backgroundHover = ContrastPrimary.tone5,
            text = DarkPrimary.tone4,
            textHover = DarkPrimary.tone5,
            icon = LightPrimary.tone4,
            iconHover = LightPrimary.tone5
        )

        // ─────── 7. StrongBackgroundCard
        val action7 = ActionRoleTokens(
            background = ContrastSurface.tone5,
            backgroundHover = ContrastSurface.tone6,
            text = DarkPrimary.tone1,
            icon = LightPrimary.tone1
        )

        // ─────── 8. Interactive Passive Background
        val action8 = ActionRoleTokens(
            background = null,
            backgroundHover = ContrastSurface.tone2,
            text = DarkTertiary.tone3,
            textHover = DarkTertiary.tone4,
            icon = LightSurface.tone1,
            iconHover = LightSurface.tone2
        )

        // ─────── 9. Deselected Selectable Card
        val action9 = ActionRoleTokens(
            background = ContrastPrimary.tone5,
            backgroundHover = null,
            text = DarkPrimary.tone8,
            icon = LightPrimary.tone8
        )

        // ─────── Button sets, read by buttonColors: light text on the dark and brand fills
        val brandFilled = ActionRoleTokens(
            background = ContrastSecondary.tone1,
            backgroundHover = ContrastSecondary.tone2,
            text = DarkPrimary.tone1,
            icon = DarkPrimary.tone1
        )
        /**
         * Its fills come from Palettes.PrimaryScale, while its text and icon come from
         * AccentSecondary; hovering moves the fill from tone12 to tone11.
         */
        val brandTonal = ActionRoleTokens(
            background = Palettes.PrimaryScale.tone12,
            backgroundHover = Palettes.PrimaryScale.tone11,
            text = AccentSecondary.tone2,
            icon = AccentSecondary.tone2
        )
        /**
         * Like action3, action6 and action8, this set has a null background but a set
         * backgroundHover; the hover fill is brandTonal's resting background. Because textHover
         * and iconHover are omitted, they take whatever defaults ActionRoleTokens declares.
         */
        val brandGhost = ActionRoleTokens(
            background = null,
            backgroundHover = Palettes.PrimaryScale.tone12,
            text = AccentSecondary.tone2,
            icon = AccentSecondary.tone2
        )
        /**
         * The neutral sets step through one ladder: neutralFilled rests on ContrastPrimary.tone5,
         * neutralTonal rests on tone3 and hovers to tone5, and neutralGhost hovers to tone3. Each
         * hover therefore lands on the next stronger set's resting fill, so changing one tone
         * shifts two sets.
         */
        val neutralFilled = ActionRoleTokens(
            background = ContrastPrimary.tone5,
            backgroundHover = ContrastPrimary.tone7,
            text = DarkPrimary.tone1,
            icon = DarkPrimary.tone4
        )
        val neutralTonal = ActionRoleTokens(
            background = ContrastPrimary.tone3,
            backgroundHover = ContrastPrimary.tone5,
            text = DarkPrimary.tone4,
            icon = DarkPrimary.tone4
        )
        /**
         * The only button set that names textHover and iconHover: on hover, both text and icon
         * switch to DarkPrimary.tone1, while the resting icon uses LightPrimary.tone6.
         */
        val neutralGhost = ActionRoleTokens(
            background = null,
            backgroundHover = ContrastPrimary.tone3,
            text = DarkPrimary.tone4,
            textHover = DarkPrimary.tone1,
            icon = LightPrimary.tone6,
            iconHover = DarkPrimary.tone1
        )
        /**
         * Draws on ContrastSurface tones 1 and 2, the same theme column that action7 uses at tones
         * 5 and 6.
         */
        val destructiveFilled = ActionRoleTokens(
            background = ContrastSurface.tone1,
            backgroundHover = ContrastSurface.tone2,
            text = DarkPrimary.tone1,
            icon = DarkPrimary.tone1
        )
        /**
         * The resting fill equals DangerColors.subtleBackground, and the text reads
         * ContrastSurface.tone6, action7's hover fill.
         */
        val destructiveSubtle = ActionRoleTokens(
            background = Palettes.ErrorScale.tone12,
            backgroundHover = Palettes.ErrorScale.tone11,
            text = ContrastSurface.tone6,
            icon = ContrastSurface.tone6
        )
        /**
         * Rests on neutralTonal's fill and, like action9, passes null for backgroundHover; its
         * text and icon, DarkPrimary.tone8, match action9's text.
         */
        val disabled = ActionRoleTokens(
            background = ContrastPrimary.tone3,
            backgroundHover = null,
            text = DarkPrimary.tone8,
            icon = DarkPrimary.tone8
        )
    }

    // ───────── CHIPS──────────────────────────────────────────────────────────
    object ChipColors {
        /**
         * chip1 and chipBorder reuse action2's resting and hover fills, ContrastSecondary tones 3
         * and 4.
         */
        val chip1 = ContrastSecondary.tone3
        private val contrastTone4 = ContrastSecondary.tone4
        val chip2 = AccentSecondary.tone2
        /** The divider of an active table cell, and the accent of chips. */
        val chipBorder = ContrastSecondary.tone4
        val accent = AccentSecondary.tone3
        private val chip3 = DarkPrimary.tone1
        private val chip4 = LightSecondary.tone1
    }

    // ───────── ICONS ─────────────────────────────────────────────────────────
    object IconColors {
        /**
         * Only the public names are readable outside the group. icon3 equals action8's text,
         * DarkTertiary.tone3, and icon4 equals action8's icon, LightSurface.tone1.
         */
        object SurfaceIcons {
            val icon1 = ContrastSurface.tone1
            private val contrastTone2 = ContrastSurface.tone2
            private val contrastTone3 = ContrastSurface.tone3
            val icon2 = ContrastSurface.tone4
            private val contrastTone5 = ContrastSurface.tone5
            private val contrastTone6 = ContrastSurface.tone6
            val icon3 = DarkTertiary.tone3
            private val darkTone4 = DarkTertiary.tone4
            val icon4 = LightSurface.tone1
            private val lightTone2 = LightSurface.tone2
        }

        /**
         * icon3 holds the same value as border6 and input4.
         */
        object BackgroundIcons {
            private val contrastTone1 = ContrastBackground.tone1
            private val contrastTone3 = ContrastBackground.tone3
            val icon1 = ContrastBackground.tone4
            val icon2 = DarkTertiary.tone2
            val icon3 = LightBackground.tone1
            private val lightTone2 = LightBackground.tone2
        }

        object TertiaryIcons {
            private val contrastTone1 = ContrastTertiary.tone1
            private val contrastTone2 = ContrastTertiary.tone2
            val icon1 = ContrastTertiary.tone3
            val icon2 = DarkTertiary.tone1
            private val lightTone1 = LightTertiary.tone1
            private val lightTone2 = LightTertiary.tone2
        }

        object DangerColors {
            val subtleBackground = Palettes.ErrorScale.tone12
        }
    }

    // ───────── INPUTS ────────────────────────────────────────────────────────
    object InputColors {
        /**
         * input1 must stay above input2, because object properties initialize in declaration order
         * and input2 copies it.
         */
        val input1 = BadgeRoleTokens(
            background = ContrastPrimary.tone5,
            border = AccentPrimary.tone2,
            text = DarkPrimary.tone4,
            icon = LightPrimary.tone4
        )

        /**
         * copy replaces only icon. Background, border and text stay whatever input1
         * holds.
         */
        val input2 = input1.copy(icon = LightSecondary.tone2)

        val input3 = LightTertiary.tone1

        private val lightTone1 = LightBackground.tone1

        /**
         * input4 is a bare colour like input3, not a BadgeRoleTokens set, and it holds the same
         * tone as the private lightTone1 just above it.
         */
        val input4 = LightBackground.tone1

        /**
         * Passes null for icon. Background and border use tone1 of ContrastPrimary and
         * AccentPrimary, where input1 uses tone5 and tone2.
         */
        val input5 = BadgeRoleTokens(
            background = ContrastPrimary.tone1,
            border = AccentPrimary.tone1,
            text = DarkPrimary.tone6,
            icon = null
        )
    }
}
