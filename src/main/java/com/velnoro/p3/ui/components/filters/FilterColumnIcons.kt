/*
 * Picks the vector icon for a filter column. Two ids get fixed AppIcons, the rest go through a
 * name lookup in FilterIcons, and a placeholder stands in when the lookup finds nothing.
 */
package com.velnoro.p3.ui.components.filters

import androidx.compose.ui.graphics.vector.ImageVector
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.FilterIcons

private val columnIds = listOf(
    FilterColumnId.Bpm,
    FilterColumnId.Key,
    FilterColumnId.StarRating,
    FilterColumnId.AddedOn,
    FilterColumnId.Duration
)

/**
 * Requests the regular style, never the filled one.
 */
fun iconFor(
    id: FilterColumnId,
    operator: FilterOperator? = null,
    selected: Boolean = false
): ImageVector {
    return resolveIcon(id, operator, selected, false)
}

private fun resolveIcon(
    id: FilterColumnId,
    operator: FilterOperator?,
    selected: Boolean,
    filled: Boolean
): ImageVector {
    // These two ids skip the name lookup entirely, so the filled flag does not affect them.
    if (id == FilterColumnId.HasDuplicates) {
        return AppIcons.intersect()
    }
    if (id == FilterColumnId.Playlists) {
        return AppIcons.listDashes()
    }

    val iconName = iconName(id)
    // A null from the lookup falls through to the placeholder of the same style; for example,
    // filled=true gives placeholderFill().
    if (filled) {
        FilterIcons.getFilledIcon(iconName)?.let { return it }
    } else {
        FilterIcons.getRegularIcon(iconName)?.let { return it }
    }
    return if (filled) AppIcons.placeholderFill() else AppIcons.placeholder()
}

/**
 * Tags and Genres share the "tag" name, and any id not listed falls back to "folder", the same
 * name HasLocalFile uses.
 */
private fun iconName(id: FilterColumnId): String {
    return when (id) {
        FilterColumnId.Source -> "plug"
        FilterColumnId.SavedFilter -> "bookmarkSimple"
        FilterColumnId.Album -> "disc"
        FilterColumnId.Tags -> "tag"
        FilterColumnId.Bpm -> "gauge"
        FilterColumnId.Key -> "pianoKeys"
        FilterColumnId.StarRating -> "star"
        FilterColumnId.AddedOn -> "calendarPlus"
        FilterColumnId.Duration -> "clock"
        FilterColumnId.Title -> "textAa"
        FilterColumnId.Artist -> "user"
        FilterColumnId.ReleaseDate -> "calendar"
        FilterColumnId.Genres -> "tag"
        FilterColumnId.Comments -> "chatDots"
        FilterColumnId.Label -> "vinylRecord"
        FilterColumnId.Color -> "palette"
        FilterColumnId.HasLocalFile -> "folder"
        FilterColumnId.HasMissingFields -> "question"
        FilterColumnId.ShowHiddenTracks -> "ghost"
        else -> "folder"
    }
}
