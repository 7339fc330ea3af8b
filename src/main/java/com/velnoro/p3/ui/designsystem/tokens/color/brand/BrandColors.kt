package com.velnoro.p3.ui.designsystem.tokens.color.brand

import com.velnoro.music.ui.designsystem.icons.SourceBrandColors
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/**
 * The colours a source's collection tag takes from its brand quartet: the bright tone for the
 * icon, the next for the border and the two dark tones for the fill at rest and on hover, so light
 * tag text stays readable.
 */
abstract class BrandRoleColors(brand: SourceBrandColors) {
    val icon = brand.primary
    val border = brand.secondary
    val background = brand.tertiary
    val backgroundHovered = brand.tertiaryHover
}

object SpotifyColors : BrandRoleColors(DesignColors.NeutralTheme.NeutralShade.SpotifyBrandColors)
object SoundcloudColors : BrandRoleColors(DesignColors.NeutralTheme.NeutralTint.SoundCloudBrandColors)
object BandcampColors : BrandRoleColors(DesignColors.NeutralTheme.NeutralOutline.BandcampBrandColors)
object YouTubeColors : BrandRoleColors(DesignColors.NeutralTheme.NeutralMuted.YouTubeBrandColors)
object ITunesColors : BrandRoleColors(DesignColors.NeutralTheme.NeutralHighlight.ITunesBrandColors)
object GenericSourceColors : BrandRoleColors(DesignColors.NeutralTheme.NeutralBorder.FallbackBrandColors)
object AppleMusicColors : BrandRoleColors(
    DesignColors.NeutralTheme.NeutralInk.let { SourceBrandColors(it.tone1, it.tone2, it.tone3, it.tone4) }
)
