/*
 * Picks the regular or the filled vector for a semantic icon. vector looks up both forms and hands
 * them to choose. choose returns the filled form only when Fill is asked for, a filled form exists
 * and the name is not in the exclusion set; in every other case it returns the regular form.
 */
package com.velnoro.music.ui.designsystem.icons

import androidx.compose.ui.graphics.vector.ImageVector
import com.adamglin.PhosphorIcons
import com.adamglin.phosphoricons.Regular
import com.adamglin.phosphoricons.regular.Hash
import com.adamglin.phosphoricons.regular.TextAa

public object TangleIcons {
  /** The object itself, for callers that reach it through `instance`. */
  public val instance: TangleIcons get() = this

  /**
   * The weight defaults to Regular, so callers get the regular vector unless they pass Fill.
   */
  public fun vector(icon: TangleSemanticIcon, weight: TangleIconWeight = TangleIconWeight.Regular): ImageVector =
    choose(
      name = icon.name,
      regular = icon.regularVector(),
      filled = icon.fillVector(),
      weight = weight,
    )

  /**
   * A name in semanticNames always gets the regular vector, and a null filled vector also falls
   * back to regular. E.g. Heart with Fill gives heartFill, while Playlist with Fill gives
   * playlist.
   */
  public fun choose(name: String, regular: ImageVector, filled: ImageVector?, weight: TangleIconWeight): ImageVector =
    if (weight == TangleIconWeight.Fill && name !in semanticNames) filled ?: regular else regular

  /**
   * These icons are always drawn in their regular weight; their names feed semanticNames.
   */
  private val semanticIcons: Set<TangleSemanticIcon> = setOf(
    TangleSemanticIcon.Playlist,
    TangleSemanticIcon.ListDashes,
    TangleSemanticIcon.TextAa,
    TangleSemanticIcon.Hash,
    TangleSemanticIcon.CaretUp,
    TangleSemanticIcon.CaretDown,
    TangleSemanticIcon.CaretLeft,
    TangleSemanticIcon.CaretRight,
    TangleSemanticIcon.ArrowsClockwise,
  )

  /**
   * Holds each constant's enum name plus lower-camel spellings, so names passed straight to choose
   * in either form are excluded. It must stay below semanticIcons, because object properties
   * initialise in order and reading semanticIcons earlier would fail.
   */
  private val semanticNames: Set<String> = semanticIcons.mapTo(LinkedHashSet()) { it.name } + setOf(
    "playlist",
    "listDashes",
    "textAa",
    "hash",
    "caretUp",
    "caretDown",
    "caretLeft",
    "caretRight",
    "arrowsClockwise",
  )

  /**
   * The when is exhaustive, so every semantic icon has a regular vector. TextAa and Hash come from
   * Phosphor's regular set, and the rest come from AppIcons.
   */
  private fun TangleSemanticIcon.regularVector(): ImageVector = when (this) {
    TangleSemanticIcon.Playlist -> AppIcons.playlist
    TangleSemanticIcon.Tag -> AppIcons.tag
    TangleSemanticIcon.Folder -> AppIcons.folder
    TangleSemanticIcon.Heart -> AppIcons.heart
    TangleSemanticIcon.Bookmark -> AppIcons.bookmarkSimple
    TangleSemanticIcon.ListDashes -> AppIcons.listDashes
    TangleSemanticIcon.TextAa -> PhosphorIcons.Regular.TextAa
    TangleSemanticIcon.Hash -> PhosphorIcons.Regular.Hash
    TangleSemanticIcon.CaretUp -> AppIcons.caretUp
    TangleSemanticIcon.CaretDown -> AppIcons.caretDown
    TangleSemanticIcon.CaretLeft -> AppIcons.caretLeft
    TangleSemanticIcon.CaretRight -> AppIcons.caretRight
    TangleSemanticIcon.EyeSlash -> AppIcons.eyeSlash
    TangleSemanticIcon.ArrowsClockwise -> AppIcons.arrowsClockwise
  }

  /**
   * Only Tag, Folder, Heart, Bookmark and EyeSlash have a filled form; the rest return null, and
   * choose then falls back to the regular vector.
   */
  private fun TangleSemanticIcon.fillVector(): ImageVector? = when (this) {
    TangleSemanticIcon.Tag -> AppIcons.tagFill
    TangleSemanticIcon.Folder -> AppIcons.folderFill
    TangleSemanticIcon.Heart -> AppIcons.heartFill
    TangleSemanticIcon.Bookmark -> AppIcons.bookmarkSimpleFill
    TangleSemanticIcon.EyeSlash -> AppIcons.eyeSlashFill
    else -> null
  }
}
