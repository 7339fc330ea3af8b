/*
 * Turns a free-form source token into a SourceBrandColors set by normalising it and matching it
 * against fixed brand keys in a when expression. Several spellings share one palette: spotify and
 * spotifycsv share one, and the five local-storage keys cd, usb, files, externalharddrive and
 * localfolder all share the files palette. Most branches copy the four fields of a brand entry
 * from DesignColors, while tangle and applemusic take four tones of a theme instance instead. A
 * null token, or one that matches no key, gets the fallback palette, so every input yields a
 * palette. colorSourceOf lets a SourceKind reuse this lookup through its name, and brandStyleFor
 * keeps only the primary colour of the result.
 */
package com.velnoro.music.ui.designsystem.icons

import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/**
 * Maps a source token to its brand color quartet.
 *
 * The token is matched case-insensitively with non-alphanumeric characters ignored.
 */
fun colorsForSource(source: String?): SourceBrandColors =
    when (source?.normalizeKey()) {
        "spotify", "spotifycsv" -> SourceBrandColors(
            primary         = DesignColors.NeutralTheme.NeutralShade.SpotifyBrandColors.primary,
            secondary       = DesignColors.NeutralTheme.NeutralShade.SpotifyBrandColors.secondary,
            tertiary        = DesignColors.NeutralTheme.NeutralShade.SpotifyBrandColors.tertiary,
            tertiaryHover   = DesignColors.NeutralTheme.NeutralShade.SpotifyBrandColors.tertiaryHover,
        )

        "bandcamp" -> SourceBrandColors(
            primary         = DesignColors.NeutralTheme.NeutralOutline.BandcampBrandColors.primary,
            secondary       = DesignColors.NeutralTheme.NeutralOutline.BandcampBrandColors.secondary,
            tertiary        = DesignColors.NeutralTheme.NeutralOutline.BandcampBrandColors.tertiary,
            tertiaryHover   = DesignColors.NeutralTheme.NeutralOutline.BandcampBrandColors.tertiaryHover,
        )

        "itunes", "itunesfile" -> SourceBrandColors(
            primary         = DesignColors.NeutralTheme.NeutralHighlight.ITunesBrandColors.primary,
            secondary       = DesignColors.NeutralTheme.NeutralHighlight.ITunesBrandColors.secondary,
            tertiary        = DesignColors.NeutralTheme.NeutralHighlight.ITunesBrandColors.tertiary,
            tertiaryHover   = DesignColors.NeutralTheme.NeutralHighlight.ITunesBrandColors.tertiaryHover,
        )

        "youtube", "youtubemusic" -> SourceBrandColors(
            primary         = DesignColors.NeutralTheme.NeutralMuted.YouTubeBrandColors.primary,
            secondary       = DesignColors.NeutralTheme.NeutralMuted.YouTubeBrandColors.secondary,
            tertiary        = DesignColors.NeutralTheme.NeutralMuted.YouTubeBrandColors.tertiary,
            tertiaryHover   = DesignColors.NeutralTheme.NeutralMuted.YouTubeBrandColors.tertiaryHover,
        )

        "tangle" -> SourceBrandColors(
            primary         = DesignColors.LightTheme.LightSecondary.instance.tone2,
            secondary       = DesignColors.LightTheme.LightSecondary.instance.tone4,
            tertiary        = DesignColors.LightTheme.LightSecondary.instance.tone6,
            tertiaryHover   = DesignColors.LightTheme.LightSecondary.instance.tone5,
        )

        "applemusic" -> SourceBrandColors(
            primary         = DesignColors.NeutralTheme.NeutralInk.instance.tone1,
            secondary       = DesignColors.NeutralTheme.NeutralInk.instance.tone2,
            tertiary        = DesignColors.NeutralTheme.NeutralInk.instance.tone3,
            tertiaryHover   = DesignColors.NeutralTheme.NeutralInk.instance.tone4,
        )

        "soundcloud" -> SourceBrandColors(
            primary         = DesignColors.NeutralTheme.NeutralTint.SoundCloudBrandColors.primary,
            secondary       = DesignColors.NeutralTheme.NeutralTint.SoundCloudBrandColors.secondary,
            tertiary        = DesignColors.NeutralTheme.NeutralTint.SoundCloudBrandColors.tertiary,
            tertiaryHover   = DesignColors.NeutralTheme.NeutralTint.SoundCloudBrandColors.tertiaryHover,
        )

        "cd", "usb", "files", "externalharddrive", "localfolder" -> SourceBrandColors(
            primary         = DesignColors.NeutralTheme.NeutralFaint.FilesBrandedColor.primary,
            secondary       = DesignColors.NeutralTheme.NeutralFaint.FilesBrandedColor.secondary,
            tertiary        = DesignColors.NeutralTheme.NeutralFaint.FilesBrandedColor.tertiary,
            tertiaryHover   = DesignColors.NeutralTheme.NeutralFaint.FilesBrandedColor.tertiaryHover,
        )

        else -> SourceBrandColors(
            primary         = DesignColors.NeutralTheme.NeutralBorder.FallbackBrandColors.primary,
            secondary       = DesignColors.NeutralTheme.NeutralBorder.FallbackBrandColors.secondary,
            tertiary        = DesignColors.NeutralTheme.NeutralBorder.FallbackBrandColors.tertiary,
            tertiaryHover   = DesignColors.NeutralTheme.NeutralBorder.FallbackBrandColors.tertiaryHover,
        )
    }

/**
 * Lowercases the token and drops every character that is not a letter or digit. For example,
 * "Apple Music" and "apple-music" both become "applemusic", and "External Hard Drive" becomes
 * "externalharddrive". Because the when keys are written in this normalised form, any new key must
 * use only lowercase letters and digits, or it can never match. A token made only of spaces or
 * punctuation normalises to an empty string and reaches the fallback branch.
 */
private fun String.normalizeKey(): String =
    lowercase().filter { it.isLetterOrDigit() }

/** The source token that [colorsForSource] matches for [kind]: its name, which normalises to the keys above. */
fun colorSourceOf(kind: SourceKind): String = kind.name

/** The brand style of a source: its accent is the brand's primary colour. */
data class BrandStyle(val accent: androidx.compose.ui.graphics.Color)

/**
 * Only the primary colour of the palette is kept, so a null or unknown source gets the fallback
 * primary. With colorSourceOf, SourceKind.MusicServer gives the name "MusicServer", which
 * normalises to "musicserver". That matches no key, so it also yields the fallback accent.
 */
fun brandStyleFor(source: String?): BrandStyle = BrandStyle(accent = colorsForSource(source).primary)
