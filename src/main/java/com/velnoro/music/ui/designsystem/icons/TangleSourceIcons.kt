package com.velnoro.music.ui.designsystem.icons

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import org.jetbrains.compose.resources.DrawableResource

@Composable
fun TangleSourceIcon(
  kind: SourceKind,
  modifier: Modifier = Modifier,
  appearance: TangleSourceIconAppearance = TangleSourceIconAppearance.Branded,
  contentDescription: String? = null,
  tint: Color? = null,
) {
  // Resolve the icon for this source kind and appearance; nothing is drawn when there is none.
  val sourceIcon = SourceIcons.iconFor(kind, appearance)
  if (sourceIcon != null) {
    Image(
      painter = rememberSourceIconPainter(sourceIcon),
      contentDescription = contentDescription,
      modifier = modifier,
      colorFilter = when {
        // An explicit tint always wins over every built-in colouring rule below.
        tint != null -> androidx.compose.ui.graphics.ColorFilter.tint(tint)
        // Files gets a neutral-faint tint in Branded mode
        kind == SourceKind.Files && appearance == TangleSourceIconAppearance.Branded ->
          androidx.compose.ui.graphics.ColorFilter.tint(
            DesignColors.NeutralTheme.NeutralFaint.FilesBrandedColor.primary
          )
        // Checked before the Default-appearance rule, so any kind with a source icon gets the
        // default source colour even in Branded mode, except Files.
        SourceIcons.hasSourceIcon(kind) ->
          androidx.compose.ui.graphics.ColorFilter.tint(
            DesignColors.LightTheme.LightPrimary.DefaultSourceColor
          )
        // Branded icons without their own source icon keep their own colours (no filter).
        appearance == TangleSourceIconAppearance.Default ->
          androidx.compose.ui.graphics.ColorFilter.tint(
            DesignColors.LightTheme.LightPrimary.DefaultSourceColor
          )
        else ->
          null
      },
    )
  }
}

/**
 * Internal helper: resolves source icon with optional fallback vector.
 * Used by iconFor() to construct the SourceIcon result.
 */
private fun resolveIcon(
  drawableResource: DrawableResource,
  iconPath: String,
): SourceIcon =
  IconFactory.fromDrawable(
    drawableResource,
    iconPath,
    vector = sourceIconVector(iconPath),
  )

/**
 * Maps [iconPath] to its source [ImageVector] fallback, or null if this is not a redesign
 * source icon path.
 */
fun sourceIconVector(iconPath: String): ImageVector? {
  // Only redesign paths map to a vector fallback; every other path returns null.
  if (!iconPath.startsWith("source_icon_redesign_")) return null
  val sourceKind = when {
    // Must stay ahead of the "spotify" check, since "spotifycsv" also contains "spotify" and would
    // otherwise resolve to Spotify.
    iconPath.contains("spotifycsv") -> SourceKind.SpotifyCsv
    iconPath.contains("spotify") -> SourceKind.Spotify
    iconPath.contains("rekordbox") -> SourceKind.Rekordbox
    iconPath.contains("soundcloud") -> SourceKind.Soundcloud
    iconPath.contains("tidal") -> SourceKind.Tidal
    iconPath.contains("youtube") -> SourceKind.YouTube
    iconPath.contains("discogs") -> SourceKind.Discogs
    iconPath.contains("bandcamp") -> SourceKind.Bandcamp
    iconPath.contains("applemusic") -> SourceKind.AppleMusic
    iconPath.contains("itunes") -> SourceKind.ITunes
    // Order matters for every entry: the first substring that matches wins.
    iconPath.contains("tangle") -> SourceKind.Tangle
    else -> null
  } ?: return null
  // Any path containing "default" anywhere selects Default; all others fall back to Branded.
  val appearance = if (iconPath.contains("default")) TangleSourceIconAppearance.Default
  else TangleSourceIconAppearance.Branded
  return SourceIconVectors.getIcon(sourceKind, appearance)
}

/**
 * Resolves [drawableResource] and [iconPath] to a [SourceIcon], with the fallback vector
 * from [sourceIconVector].
 */
fun iconFor(drawableResource: DrawableResource, iconPath: String): SourceIcon =
  resolveIcon(drawableResource, iconPath)

/** [TangleSourceIcon] for one [kind], under the name another caller uses. */
@Composable
fun SourceKindIcon(kind: SourceKind, modifier: Modifier = Modifier) = TangleSourceIcon(kind = kind, modifier = modifier)

/** [TangleSourceIcon] under the name, and with the parameter name, that other callers use. */
@Composable
fun TangleSourceIcons(
  source: SourceKind,
  modifier: Modifier = Modifier,
  appearance: TangleSourceIconAppearance = TangleSourceIconAppearance.Branded,
) = TangleSourceIcon(kind = source, modifier = modifier, appearance = appearance)

object TangleSourceIcons {
  fun sourceIcon(source: SourceKind, appearance: TangleSourceIconAppearance = TangleSourceIconAppearance.Default): SourceIcon? =
    SourceIcons.sourceIcon(source, appearance)
}
