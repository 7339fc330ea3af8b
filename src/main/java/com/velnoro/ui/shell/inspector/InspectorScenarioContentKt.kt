package com.velnoro.ui.shell.inspector

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.music.ui.designsystem.icons.SourceKindMapper
import com.velnoro.playback.ui.screens.tracks.table.SourcePlayback

/**
 * Rekordbox gets its own wording, which never names sourceName; any other kind interpolates
 * sourceName as given, so an empty name leaves a gap in the sentence.
 */
fun syncNotice(kind: SourceKind, sourceName: String): String {
    return if (kind == SourceKind.Rekordbox) {
        "Changes go to Rekordbox as you make them. Manage in Settings."
    } else {
        "Changes go between Tangle and $sourceName by themselves. Manage in Settings."
    }
}

fun isRekordbox(kind: SourceKind): Boolean = kind == SourceKind.Rekordbox

fun openInLabel(kind: SourceKind, useIn: Boolean): String {
    // The label comes from SourceKindMapper, not a caller-supplied name, so it stays consistent
    // with other places that label the same kind.
    val sourceName = SourceKindMapper.label(kind)
    // useIn picks the preposition: for a source labelled "Rekordbox", true gives "Open in
    // Rekordbox" and false gives "Open Rekordbox".
    return if (useIn) "Open in $sourceName" else "Open $sourceName"
}

fun runIfNotLoading(item: InspectorTrackAvailabilityItem) {
    // A Loading source ignores play taps, so a second tap while loading cannot start playback
    // twice; every other playback state calls onPlay.
    if (item.playback != SourcePlayback.Loading) {
        item.onPlay()
    }
}

@Composable
fun InspectorFilterContent(filter: InspectorFilterInfo) {
    // Filters show only the identity block with duration and track count; unlike the other scopes,
    // no explanatory section follows.
    InspectorIdentity.Content(
        content = InspectorContent.FilterItem(
            icon = filter.icon,
            name = filter.name,
            stats = listOf(
                InspectorStat("DURATION", filter.durationLabel),
                InspectorStat("TRACKS", filter.trackCountLabel),
            ),
        ),
    )
}

@Composable
fun InspectorLibraryContent(library: InspectorLibraryInfo) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The library identity carries no icon or name, only stats; the extra LISTS stat sets it
        // apart from filters.
        InspectorIdentity.Content(
            content = InspectorContent.LibraryItem(
                stats = listOf(
                    InspectorStat("DURATION", library.durationLabel),
                    InspectorStat("TRACKS", library.trackCountLabel),
                    InspectorStat("LISTS", library.listCountLabel),
                ),
            ),
        )
        InspectorSection(
            title = "Make your collection work for you",
            content = findAndSyncSection,
        )
    }
}

@Composable
fun InspectorCapturedContent(captured: InspectorCapturedInfo) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Captured uses a fixed icon, name and subtitle, so only the three counts vary with the
        // input.
        InspectorIdentity.Content(
            content = InspectorContent.ScopeItem(
                icon = AppIcons.shareFat(),
                name = "Captured",
                subtitle = "Music from posts you share",
                stats = listOf(
                    InspectorStat("POSTS", captured.postCountLabel),
                    InspectorStat("TRACKS", captured.trackCountLabel),
                    InspectorStat("FOUND", captured.foundCountLabel),
                ),
            ),
        )
        InspectorSection(
            title = "From a post to your library",
            content = shareSection,
        )
    }
}

@Composable
fun InspectorHiddenContent(hidden: InspectorHiddenInfo) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        InspectorIdentity.Content(
            content = InspectorContent.ScopeItem(
                icon = AppIcons.eyeSlash(),
                name = "Hidden tracks",
                subtitle = "Out of the way, never deleted",
                stats = listOf(
                    InspectorStat("DURATION", hidden.durationLabel),
                    InspectorStat("TRACKS", hidden.trackCountLabel),
                ),
            ),
        )
        InspectorSection(
            title = "Hiding tracks",
            content = hiddenSection,
        )
    }
}

@Composable
fun InspectorSyncResolveContent() {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // This workspace has no stats, just a title, followed by two sections in fixed order:
        // syncing before duplicates.
        InspectorIdentity.Content(
            content = InspectorContent.WorkspaceItem(title = "Sync & resolve"),
        )
        InspectorSection(
            title = "Syncing sources",
            content = syncSection,
        )
        InspectorSection(
            title = "Resolving duplicates",
            content = mergeSection,
        )
    }
}
