@file:JvmName("Suggestions")

package com.velnoro.app.ui.shell.syncresolve

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.filtering.SourceKeys
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.app.ui.shell.dialogs.CombineListType
import com.velnoro.app.ui.shell.dialogs.sourceKindFor
import com.velnoro.p3.ui.tags.ListPresentationKind
import com.velnoro.p3.ui.tags.tagPresentationKind

/**
 * Merge current suggestions with a fresh scan: suggestions that are still present in the scan are
 * kept (preserving the original order), then brand-new suggestions from the scan follow.
 * Suggestions that vanished from the scan are dropped silently.
 */
fun mergeSuggestions(
    current: List<CombineSuggestionModel>,
    scan: List<CombineSuggestionModel>,
): List<CombineSuggestionModel> {
    // If the scan holds duplicate ids, the last one wins here, and kept cards take that fresh copy
    // rather than the stale current one.
    val byId = scan.associateBy { it.id }
    // Order follows current, not scan: current [a, b] and scan [c, b, a] keep [a, b], then append
    // [c].
    val kept = current.mapNotNull { byId[it.id] }
    // Set lookup keeps the filter linear; duplicate scan ids not already in current are all
    // appended.
    val knownIds = kept.map { it.id }.toSet()
    return kept + scan.filter { it.id !in knownIds }
}

/**
 * toCombinedKey extends this prefix, so a startsWith test alone matches both key forms.
 */
fun toSuggestionKey(id: String): String = "suggestion:$id"

/** "Combined" key for a suggestion, distinct from the regular suggestion key. */
fun toCombinedKey(id: String): String = "suggestion:$id:combined"

/** True for the bare `suggestion:<id>` key — false for the ":combined" one. */
fun isPlainSuggestionKey(key: String): Boolean =
    key.startsWith("suggestion:") && !key.endsWith(":combined")

/**
 * Map the tag's source type to its [SourceKind], via [SourceKeys] and [sourceKindFor].
 */
fun sourceKindOf(tag: Tag): SourceKind = sourceKindFor(SourceKeys.keyFor(tag.source.source.type))

/**
 * Map a tag's presentation kind to a [CombineListType]: playlists map to
 * [CombineListType.Playlist], everything else (including no kind) to [CombineListType.Tag].
 */
fun combineListTypeOf(tag: Tag): CombineListType =
    when (tagPresentationKind(tag)) {
        // A null kind also lands in the else branch, so untagged lists default to Tag.
        ListPresentationKind.Playlist -> CombineListType.Playlist
        else -> CombineListType.Tag
    }

/** The suggestions' helpers under the names the combine view model calls them by. */
object SuggestionsKt {
    /** A sidebar suggestion's key names no list, so no track matching starts for it. */
    fun isUnmatchable(key: String): Boolean = key.startsWith("suggestion:")

    fun tagIcon(tag: Tag): SourceKind = sourceKindOf(tag)

    fun tagColor(tag: Tag): CombineListType = combineListTypeOf(tag)
}
