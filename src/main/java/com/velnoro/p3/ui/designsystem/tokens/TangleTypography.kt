/*
 * Defines the app's named text styles as composable getters on one shared object. A few base
 * getters build a regular-weight style from a font size token, a line-height token and the normal
 * weight, through TypographyTokens.textStyle for the UI sizes or TypographyTokens.monoStyle for
 * the mono sizes. Each other weight in a size group reads that base getter and copies it with a
 * different font weight. Role names at the end point at these styles, so a screen picks a role and
 * the size, line height and weight come from the base getter behind it. Nothing is stored, so each
 * read computes its style again and no call order matters.
 */
package com.velnoro.p3.ui.designsystem.tokens

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle

/**
 * Typography styles grouped by size and weight.
 *
 * Supports 37 styles:
 * - UI LG: regular, medium, semibold, bold
 * - UI XL: regular, medium, semibold, bold
 * - UI XXL: regular, medium, semibold, bold
 * - UI XXXL: regular, bold
 * - UI XXXXL: regular, bold
 * - UI SM: regular, medium, semibold, bold
 * - UI MD: regular, medium, semibold, bold
 * - UI XS: regular, medium, semibold, bold
 * - UI XXS: regular, medium, bold
 * - Mono XS: regular, medium, semibold, bold
 * - Mono XXS: regular, medium
 *
 * Each group's non-regular styles are its regular style with another font weight.
 */
object TangleTypography {
    /** The scale itself, for callers that read it as TangleDesignSystem.spacing() and the like. */
    operator fun invoke() = this

    // ==================== UI LG ====================

    /**
     * UI LG regular
     */
    val uiLgRegular: TextStyle
        /**
         * The getter has no backing field, so its body runs again on every read, and composition
         * repeats the read whenever it recomposes code that uses this style.
         */
        @Composable
        get() {
            // This base sets the size and line height for all four LG styles. It uses the
            // lineHeight24Alt token, a different token name from the lineHeight24 that UI MD uses.
            return TypographyTokens.textStyle(
                fontSize = TypeScale.FontSizeScale.sp20,
                lineHeight = TypeScale.LineHeightScale.lineHeight24Alt,
                fontWeight = TypeScale.FontWeights.weightNormal
            )
        }

    /**
     * UI LG medium
     */
    val uiLgMedium: TextStyle
        /**
         * The annotation is required because the body reads uiLgRegular, a composable getter, and
         * only composable code may call composable code.
         */
        @Composable
        get() {
            // TextStyle.copy keeps every field of uiLgRegular and replaces only the font weight. A
            // change to the base getter's size or line height therefore reaches this style, the
            // semibold style and the bold style.
            return uiLgRegular.copy(fontWeight = TypeScale.FontWeights.weightMedium)
        }

    /**
     * UI LG semibold
     */
    val uiLgSemiBold: TextStyle
        @Composable
        get() {
            return uiLgRegular.copy(fontWeight = TypeScale.FontWeights.weightSemiBold)
        }

    /**
     * UI LG bold
     */
    val uiLgBold: TextStyle
        @Composable
        get() {
            return uiLgRegular.copy(fontWeight = TypeScale.FontWeights.weightBold)
        }

    // ==================== UI XL ====================

    /**
     * UI XL regular
     */
    val uiXlRegular: TextStyle
        @Composable
        get() {
            // The XL base pairs sp24 with lineHeight32. The XL medium, semibold and bold styles
            // inherit both through copy.
            return TypographyTokens.textStyle(
                fontSize = TypeScale.FontSizeScale.sp24,
                lineHeight = TypeScale.LineHeightScale.lineHeight32,
                fontWeight = TypeScale.FontWeights.weightNormal
            )
        }

    /**
     * UI XL medium
     */
    val uiXlMedium: TextStyle
        @Composable
        get() {
            return uiXlRegular.copy(fontWeight = TypeScale.FontWeights.weightMedium)
        }

    /**
     * UI XL semibold
     */
    val uiXlSemiBold: TextStyle
        @Composable
        get() {
            return uiXlRegular.copy(fontWeight = TypeScale.FontWeights.weightSemiBold)
        }

    /**
     * UI XL bold
     */
    val uiXlBold: TextStyle
        @Composable
        get() {
            return uiXlRegular.copy(fontWeight = TypeScale.FontWeights.weightBold)
        }

    // ==================== UI XXL ====================

    /**
     * UI XXL regular
     */
    val uiXxlRegular: TextStyle
        @Composable
        get() {
            // The XXL base pairs sp32 with lineHeight40. Its three heavier styles differ from it
            // only in weight.
            return TypographyTokens.textStyle(
                fontSize = TypeScale.FontSizeScale.sp32,
                lineHeight = TypeScale.LineHeightScale.lineHeight40,
                fontWeight = TypeScale.FontWeights.weightNormal
            )
        }

    /**
     * UI XXL medium
     */
    val uiXxlMedium: TextStyle
        @Composable
        get() {
            return uiXxlRegular.copy(fontWeight = TypeScale.FontWeights.weightMedium)
        }

    /**
     * UI XXL semibold
     */
    val uiXxlSemiBold: TextStyle
        @Composable
        get() {
            return uiXxlRegular.copy(fontWeight = TypeScale.FontWeights.weightSemiBold)
        }

    /**
     * UI XXL bold
     */
    val uiXxlBold: TextStyle
        @Composable
        get() {
            return uiXxlRegular.copy(fontWeight = TypeScale.FontWeights.weightBold)
        }

    // ==================== UI XXXL ====================

    /**
     * UI XXXL regular
     */
    val uiXxxlRegular: TextStyle
        /**
         * XXXL defines only regular and bold, so there is no medium or semibold getter at this
         * size.
         */
        @Composable
        get() {
            return TypographyTokens.textStyle(
                fontSize = TypeScale.FontSizeScale.sp40,
                lineHeight = TypeScale.LineHeightScale.lineHeight44,
                fontWeight = TypeScale.FontWeights.weightNormal
            )
        }

    /**
     * UI XXXL bold
     */
    val uiXxxlBold: TextStyle
        @Composable
        get() {
            return uiXxxlRegular.copy(fontWeight = TypeScale.FontWeights.weightBold)
        }

    // ==================== UI XXXXL ====================

    /**
     * UI XXXXL regular
     */
    val uiXxxxlRegular: TextStyle
        @Composable
        get() {
            // For XXXXL, the size token and the line-height token both carry the number 56. Like
            // XXXL, this group has only regular and bold.
            return TypographyTokens.textStyle(
                fontSize = TypeScale.FontSizeScale.sp56,
                lineHeight = TypeScale.LineHeightScale.lineHeight56,
                fontWeight = TypeScale.FontWeights.weightNormal
            )
        }

    /**
     * UI XXXXL bold
     */
    val uiXxxxlBold: TextStyle
        @Composable
        get() {
            return uiXxxxlRegular.copy(fontWeight = TypeScale.FontWeights.weightBold)
        }

    // ==================== UI SM ====================

    /**
     * UI SM regular
     */
    val uiSmRegular: TextStyle
        @Composable
        get() {
            // SM is the base that the most role names below resolve to, whether directly as
            // uiSmRegular or through its medium and semibold copies. A change to sp14 or
            // lineHeight20 here moves a large share of the app's text.
            return TypographyTokens.textStyle(
                fontSize = TypeScale.FontSizeScale.sp14,
                lineHeight = TypeScale.LineHeightScale.lineHeight20,
                fontWeight = TypeScale.FontWeights.weightNormal
            )
        }

    /**
     * UI SM medium
     */
    val uiSmMedium: TextStyle
        @Composable
        get() {
            return uiSmRegular.copy(fontWeight = TypeScale.FontWeights.weightMedium)
        }

    /**
     * UI SM semibold
     */
    val uiSmSemiBold: TextStyle
        @Composable
        get() {
            return uiSmRegular.copy(fontWeight = TypeScale.FontWeights.weightSemiBold)
        }

    /**
     * UI SM bold
     */
    val uiSmBold: TextStyle
        @Composable
        get() {
            return uiSmRegular.copy(fontWeight = TypeScale.FontWeights.weightBold)
        }

    // ==================== UI MD ====================

    /**
     * UI MD regular
     */
    val uiMdRegular: TextStyle
        @Composable
        get() {
            // The MD base pairs sp16 with lineHeight24. The row, tile, group and plain title roles
            // resolve to its medium or semibold copies.
            return TypographyTokens.textStyle(
                fontSize = TypeScale.FontSizeScale.sp16,
                lineHeight = TypeScale.LineHeightScale.lineHeight24,
                fontWeight = TypeScale.FontWeights.weightNormal
            )
        }

    /**
     * UI MD medium
     */
    val uiMdMedium: TextStyle
        @Composable
        get() {
            return uiMdRegular.copy(fontWeight = TypeScale.FontWeights.weightMedium)
        }

    /**
     * UI MD semibold
     */
    val uiMdSemiBold: TextStyle
        @Composable
        get() {
            return uiMdRegular.copy(fontWeight = TypeScale.FontWeights.weightSemiBold)
        }

    /**
     * UI MD bold
     */
    val uiMdBold: TextStyle
        @Composable
        get() {
            return uiMdRegular.copy(fontWeight = TypeScale.FontWeights.weightBold)
        }

    // ==================== UI XS ====================

    /**
     * UI XS regular
     */
    val uiXsRegular: TextStyle
        @Composable
        get() {
            // The XS base pairs sp12 with lineHeight16. The caption, badge, meta and small-label
            // roles resolve to it or to its copies.
            return TypographyTokens.textStyle(
                fontSize = TypeScale.FontSizeScale.sp12,
                lineHeight = TypeScale.LineHeightScale.lineHeight16,
                fontWeight = TypeScale.FontWeights.weightNormal
            )
        }

    /**
     * UI XS medium
     */
    val uiXsMedium: TextStyle
        @Composable
        get() {
            return uiXsRegular.copy(fontWeight = TypeScale.FontWeights.weightMedium)
        }

    /**
     * UI XS semibold
     */
    val uiXsSemiBold: TextStyle
        @Composable
        get() {
            return uiXsRegular.copy(fontWeight = TypeScale.FontWeights.weightSemiBold)
        }

    /**
     * UI XS bold
     */
    val uiXsBold: TextStyle
        @Composable
        get() {
            return uiXsRegular.copy(fontWeight = TypeScale.FontWeights.weightBold)
        }

    // ==================== UI XXS ====================

    /**
     * UI XXS regular
     */
    val uiXxsRegular: TextStyle
        @Composable
        get() {
            // The XXS base pairs sp11 with lineHeight14. This group has regular, medium and bold
            // but no semibold. The footnote, navLabel and labelCaps roles point here.
            return TypographyTokens.textStyle(
                fontSize = TypeScale.FontSizeScale.sp11,
                lineHeight = TypeScale.LineHeightScale.lineHeight14,
                fontWeight = TypeScale.FontWeights.weightNormal
            )
        }

    /**
     * UI XXS medium
     */
    val uiXxsMedium: TextStyle
        @Composable
        get() {
            return uiXxsRegular.copy(fontWeight = TypeScale.FontWeights.weightMedium)
        }

    /**
     * UI XXS bold
     */
    val uiXxsBold: TextStyle
        @Composable
        get() {
            return uiXxsRegular.copy(fontWeight = TypeScale.FontWeights.weightBold)
        }

    // ==================== Mono XS ====================

    /**
     * Mono XS regular
     */
    val monoXsRegular: TextStyle
        @Composable
        get() {
            // This base uses the same size and line-height tokens as uiXsRegular but is built
            // through monoStyle instead of textStyle. Any difference between the two styles
            // therefore comes only from what monoStyle sets.
            return TypographyTokens.monoStyle(
                fontSize = TypeScale.FontSizeScale.sp12,
                lineHeight = TypeScale.LineHeightScale.lineHeight16,
                fontWeight = TypeScale.FontWeights.weightNormal
            )
        }

    /**
     * Mono XS medium
     */
    val monoXsMedium: TextStyle
        @Composable
        get() {
            return monoXsRegular.copy(fontWeight = TypeScale.FontWeights.weightMedium)
        }

    /**
     * Mono XS semibold
     */
    val monoXsSemiBold: TextStyle
        @Composable
        get() {
            return monoXsRegular.copy(fontWeight = TypeScale.FontWeights.weightSemiBold)
        }

    /**
     * Mono XS bold
     */
    val monoXsBold: TextStyle
        @Composable
        get() {
            return monoXsRegular.copy(fontWeight = TypeScale.FontWeights.weightBold)
        }

    // ==================== Mono XXS ====================

    /**
     * Mono XXS regular
     */
    val monoXxsRegular: TextStyle
        @Composable
        get() {
            // This base uses the same size and line-height tokens as uiXxsRegular, again through
            // monoStyle. Mono XXS has only regular and medium weights.
            return TypographyTokens.monoStyle(
                fontSize = TypeScale.FontSizeScale.sp11,
                lineHeight = TypeScale.LineHeightScale.lineHeight14,
                fontWeight = TypeScale.FontWeights.weightNormal
            )
        }

    /**
     * Mono XXS medium
     */
    val monoXxsMedium: TextStyle
        @Composable
        get() {
            // Like every weight variant here, this getter reads its base on each call and copies
            // it, so it never holds a style of its own.
            return monoXxsRegular.copy(fontWeight = TypeScale.FontWeights.weightMedium)
        }

    // ==================== Role names ====================

    // The names that callers read from TangleDesignSystem.typography, each one of the styles above.
    val body: TextStyle @Composable get() = uiSmRegular
    /**
     * Each role is a one-line getter returning one of the styles above, so many roles share a
     * style. For example, body, bodyText, errorText and dialogBody all return uiSmRegular.
     * Pointing a role at another style changes only that role. Editing a base getter changes every
     * role that resolves to it.
     */
    val bodyStyle: TextStyle @Composable get() = uiSmRegular
    val bodyText: TextStyle @Composable get() = uiSmRegular
    val errorText: TextStyle @Composable get() = uiSmRegular
    val textStyle: TextStyle @Composable get() = uiSmRegular
    val dialogBody: TextStyle @Composable get() = uiSmRegular
    val subtitle: TextStyle @Composable get() = uiSmRegular
    val subtitleStyle: TextStyle @Composable get() = uiSmRegular
    val cellStyle: TextStyle @Composable get() = uiSmRegular
    val labelUnselected: TextStyle @Composable get() = uiSmRegular
    val bodyMedium: TextStyle @Composable get() = uiSmMedium
    /**
     * rowTitle uses the MD medium style, while itemTitle further down uses the SM medium style.
     * The two titles share a weight but differ in size and line height.
     */
    val rowTitle: TextStyle @Composable get() = uiMdMedium
    val tileTitle: TextStyle @Composable get() = uiMdSemiBold
    val tileMeta: TextStyle @Composable get() = uiSmRegular
    /**
     * This role only points at uiXsSemiBold, and nothing here changes letter case, so the same
     * style as sectionLabel is returned.
     */
    val metaUppercase: TextStyle @Composable get() = uiXsSemiBold
    val label: TextStyle @Composable get() = uiSmMedium
    val labelStyle: TextStyle @Composable get() = uiSmMedium
    val labelMedium: TextStyle @Composable get() = uiSmMedium
    val labelSelected: TextStyle @Composable get() = uiSmMedium
    val itemTitle: TextStyle @Composable get() = uiSmMedium
    val bodyStrong: TextStyle @Composable get() = uiSmSemiBold
    val titleSmall: TextStyle @Composable get() = uiSmSemiBold
    val sectionTitle: TextStyle @Composable get() = uiSmSemiBold
    val emphasized: TextStyle @Composable get() = uiSmSemiBold
    val emphasisStyle: TextStyle @Composable get() = uiSmSemiBold
    val bodySmall: TextStyle @Composable get() = uiXsRegular
    val caption: TextStyle @Composable get() = uiXsRegular
    val captionStyle: TextStyle @Composable get() = uiXsRegular
    val note: TextStyle @Composable get() = uiXsRegular
    val inactiveLabelStyle: TextStyle @Composable get() = uiXsRegular
    val captionStrong: TextStyle @Composable get() = uiXsMedium
    val badge: TextStyle @Composable get() = uiXsMedium
    val labelSmall: TextStyle @Composable get() = uiXsMedium
    val statusStyle: TextStyle @Composable get() = uiXsMedium
    val uiLabel: TextStyle @Composable get() = uiXsMedium
    val countLabel: TextStyle @Composable get() = uiXsMedium
    val rowSubtitle: TextStyle @Composable get() = uiSmRegular
    val rowMeta: TextStyle @Composable get() = uiXsRegular
    /**
     * The mono roles resolve to the Mono XS styles. compactMonoLabel and timeStyle both read
     * monoXsRegular, while monoLabel reads the medium copy.
     */
    val compactMonoLabel: TextStyle @Composable get() = monoXsRegular
    val monoLabel: TextStyle @Composable get() = monoXsMedium
    val sectionLabel: TextStyle @Composable get() = uiXsSemiBold
    /**
     * footnote is the only role that resolves to uiXxsRegular, which makes it the smallest regular
     * UI style among the roles.
     */
    val footnote: TextStyle @Composable get() = uiXxsRegular
    val navLabel: TextStyle @Composable get() = uiXxsMedium
    val labelCaps: TextStyle @Composable get() = uiXxsMedium
    val bodyLarge: TextStyle @Composable get() = uiMdRegular
    val bodyMd: TextStyle @Composable get() = uiMdRegular
    val labelLarge: TextStyle @Composable get() = uiMdMedium
    val title: TextStyle @Composable get() = uiMdSemiBold
    val titleStyle: TextStyle @Composable get() = uiMdSemiBold
    val groupTitle: TextStyle @Composable get() = uiMdSemiBold
    val conjunctionLabel: TextStyle @Composable get() = uiSmMedium
    val summaryStyle: TextStyle @Composable get() = uiXsRegular
    /**
     * selectedLabel uses SM semibold, while labelSelected above uses SM medium, so these two
     * similar names give different weights.
     */
    val selectedLabel: TextStyle @Composable get() = uiSmSemiBold
    val titleMedium: TextStyle @Composable get() = uiMdSemiBold
    val compactTitle: TextStyle @Composable get() = uiMdSemiBold
    /**
     * The LG-based roles all use the semibold copy. For example, heading resolves to uiLgSemiBold,
     * which is uiLgRegular with a semibold weight on sp20 and lineHeight24Alt.
     */
    val titleLarge: TextStyle @Composable get() = uiLgSemiBold
    val heading: TextStyle @Composable get() = uiLgSemiBold
    val headingStyle: TextStyle @Composable get() = uiLgSemiBold
    val headline: TextStyle @Composable get() = uiLgSemiBold
    val timeStyle: TextStyle @Composable get() = monoXsRegular
    /**
     * The function forms return the same style as the property with the same name. Kotlin allows a
     * property and a zero-argument function to share a name, so callers can write either body or
     * body(). Both end at uiSmRegular.
     */
    @Composable fun body(): TextStyle = body
    @Composable fun caption(): TextStyle = caption
    @Composable fun title(): TextStyle = title
    @Composable fun label(): TextStyle = label
    @Composable fun bodyStyle(): TextStyle = bodyStyle
    @Composable fun labelStyle(): TextStyle = labelStyle
    @Composable fun bodyMedium(): TextStyle = bodyMedium
    @Composable fun labelSmall(): TextStyle = labelSmall
    @Composable fun bodyStrong(): TextStyle = bodyStrong
    @Composable fun captionStrong(): TextStyle = captionStrong
    @Composable fun captionStyle(): TextStyle = captionStyle
    @Composable fun dialogBody(): TextStyle = dialogBody
    @Composable fun footnote(): TextStyle = footnote
    @Composable fun headline(): TextStyle = headline
    @Composable fun statusStyle(): TextStyle = statusStyle
    @Composable fun textStyle(): TextStyle = textStyle
    @Composable fun titleStyle(): TextStyle = titleStyle
    @Composable fun navLabel(): TextStyle = navLabel
    @Composable fun compactTitle(): TextStyle = compactTitle
    @Composable fun subtitleStyle(): TextStyle = subtitleStyle
    @Composable fun subtitle(): TextStyle = subtitle
    /**
     * sheetTitle has no property of its own and resolves in several steps. It goes through
     * titleStyle to uiMdSemiBold, then to uiMdRegular copied with a semibold weight, which ends at
     * sp16 with lineHeight24. Repointing titleStyle would therefore move sheet titles as well.
     */
    @Composable fun sheetTitle(): TextStyle = titleStyle
    /**
     * sheetSubtitle and messageStyle both go through bodyStyle, which returns uiSmRegular. They
     * follow any change to bodyStyle or to the SM base.
     */
    @Composable fun sheetSubtitle(): TextStyle = bodyStyle
    @Composable fun messageStyle(): TextStyle = bodyStyle
}
