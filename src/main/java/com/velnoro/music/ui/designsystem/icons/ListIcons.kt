/*
 * Maps each ListIconKey to the vector shown for a list and to a semantic icon, and turns a
 * TangleIconSize choice into a square size taken from the size tokens. ListIcons forwards to the
 * top-level listIcon for callers that go through an object.
 */
package com.velnoro.music.ui.designsystem.icons

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import com.adamglin.PhosphorIcons
import com.adamglin.phosphoricons.Fill
import com.adamglin.phosphoricons.fill.Playlist
import com.velnoro.p3.domain.core.ListIconKey
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens

/**
 * The when is exhaustive, so a new ListIconKey will not compile until it gets a vector here;
 * FOLDER and ALBUM both draw the filled folder, and only PLAYLIST comes straight from Phosphor's
 * fill set.
 */
public fun listIcon(key: ListIconKey): ImageVector = when (key) {
  ListIconKey.PLAYLIST -> PhosphorIcons.Fill.Playlist
  ListIconKey.GENRE -> AppIcons.tagFill
  ListIconKey.FOLDER -> AppIcons.folderFill
  ListIconKey.HEART -> AppIcons.heart
  ListIconKey.BOOKMARK -> AppIcons.bookmarkSimple
  ListIconKey.ALBUM -> AppIcons.folderFill
}

/**
 * GENRE and FOLDER both map to Tag, while ALBUM maps to Folder.
 */
public fun semanticIcon(key: ListIconKey): TangleSemanticIcon = when (key) {
  ListIconKey.PLAYLIST -> TangleSemanticIcon.Playlist
  ListIconKey.GENRE -> TangleSemanticIcon.Tag
  ListIconKey.FOLDER -> TangleSemanticIcon.Tag
  ListIconKey.HEART -> TangleSemanticIcon.Heart
  ListIconKey.BOOKMARK -> TangleSemanticIcon.Bookmark
  ListIconKey.ALBUM -> TangleSemanticIcon.Folder
}

/**
 * The size is added after any modifiers already in the chain and sets width and height to the same
 * token, e.g. Icon24 gives Modifier.size(SizeTokens.IconSizes.size24).
 */
@Composable
public fun Modifier.iconSize(size: TangleIconSize): Modifier = this.then(
  Modifier.size(
    when (size) {
      TangleIconSize.Icon16 -> SizeTokens.IconSizes.size16
      TangleIconSize.Icon18 -> SizeTokens.IconSizes.size18
      TangleIconSize.Icon20 -> SizeTokens.IconSizes.size20
      TangleIconSize.Icon24 -> SizeTokens.IconSizes.size24
      TangleIconSize.Icon32 -> SizeTokens.IconSizes.size32
    },
  ),
)

/** The list icon functions above as one object, for callers that reach them through it. */
public object ListIcons {
  // The fully qualified name is needed because a bare listIcon(key) here would resolve to this
  // member and call itself forever.
  public fun listIcon(key: ListIconKey): ImageVector = com.velnoro.music.ui.designsystem.icons.listIcon(key)
}
