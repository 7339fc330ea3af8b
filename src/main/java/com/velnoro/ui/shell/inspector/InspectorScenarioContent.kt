package com.velnoro.ui.shell.inspector

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.velnoro.music.ui.designsystem.icons.SourceKind

// Draws the source section of the inspector: header with stats, collection sections and action list.
@Composable
fun InspectorSourceContent(
    data: InspectorSourceContentData =
        InspectorSourceContentData(
            source = SourceKind.Spotify,
            name = "Spotify",
            durationLabel = "1d 4h",
            trackCountLabel = "4.675",
            playlists =
                listOf("Chill time", "Night out", "Power tunes", "Set summer 24")
                    .mapIndexed { index, label -> InspectorSourceCollectionItem("playlist-$index", label) },
            tags =
                listOf("No rise", "Sad", "Strings", "Vinyl only")
                    .mapIndexed { index, label -> InspectorSourceCollectionItem("tag-$index", label) },
            locations = emptyList(),
            authErrorSecondaryText = "Connect Spotify to sync playlists.",
            duplicateCount = 20,
        ),
) {
    // Files sources show only locations; every other source shows playlists and tags.
    val isFiles = data.source == SourceKind.Files
    // The third stat follows the collection kind: file sources count locations, all others count
    // playlists; tags are never counted.
    val collectionPlural = if (isFiles) "LOCATIONS" else "LISTS"
    val collectionCount = if (isFiles) data.locations.size else data.playlists.size
    // While syncing, add buttons and section controls are disabled, and the auth error pulse is
    // suppressed.
    val surfaceInteractionEnabled = !data.isSyncing
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A null auth error text becomes an empty string for the item, while the pulse below
        // checks the original null.
        Content(
            item =
                SourceItem(
                    source = data.source,
                    name = data.name,
                    stats =
                        listOf(
                            InspectorStat("DURATION", data.durationLabel),
                            InspectorStat("TRACKS", data.trackCountLabel ?: "—"),
                            InspectorStat(collectionPlural, collectionCount.toString()),
                        ),
                    authErrorSecondaryText = data.authErrorSecondaryText.orEmpty(),
                ),
            showAuthErrorPulse = data.authErrorSecondaryText != null && !data.isSyncing,
            isSelected = false,
            onAuthErrorClick = data.onReconnect,
        )

        when {
            // A file source with no locations gets no collection section at all, not even an add
            // button, unlike playlists and tags.
            isFiles && data.locations.isNotEmpty() -> {
                TagSection(
                    title = "Locations",
                    items = data.locations,
                    source = data.source,
                    showAdd = surfaceInteractionEnabled,
                    addLabel = "Add location",
                    addCollection = InspectorSourceCollectionKind.Locations,
                    expanded = InspectorSourceCollectionKind.Locations in data.expandedCollections,
                    controlsEnabled = surfaceInteractionEnabled,
                    onItemClick = data.onCollectionItemClick,
                    onShowMore = data.onShowMore,
                    onAdd = data.onAddLocation,
                )
            }

            !isFiles -> {
                // An empty playlist list still gets a section when creation is allowed, so the add
                // button stays reachable.
                if (data.playlists.isNotEmpty() || data.canCreatePlaylist) {
                    TagSection(
                        title = "Playlists",
                        items = data.playlists,
                        source = data.source,
                        showAdd = data.canCreatePlaylist && surfaceInteractionEnabled,
                        addLabel = "Add playlist",
                        addCollection = InspectorSourceCollectionKind.Playlists,
                        expanded = InspectorSourceCollectionKind.Playlists in data.expandedCollections,
                        controlsEnabled = surfaceInteractionEnabled,
                        onItemClick = data.onCollectionItemClick,
                        onShowMore = data.onShowMore,
                        onAdd = data.onAddPlaylist,
                    )
                }

                // Same rule as playlists: shown when there are tags or a tag can be created.
                if (data.tags.isNotEmpty() || data.canCreateTag) {
                    TagSection(
                        title = "Tags",
                        items = data.tags,
                        source = data.source,
                        showAdd = data.canCreateTag && surfaceInteractionEnabled,
                        addLabel = "Add tag",
                        addCollection = InspectorSourceCollectionKind.Tags,
                        expanded = InspectorSourceCollectionKind.Tags in data.expandedCollections,
                        controlsEnabled = surfaceInteractionEnabled,
                        onItemClick = data.onCollectionItemClick,
                        onShowMore = data.onShowMore,
                        onAdd = data.onAddTag,
                    )
                }
            }
        }

        // The analysis action is offered only for non-file sources other than Tangle, and only
        // when the source can be opened.
        val showAnalysisAction =
            !isFiles &&
                data.source != SourceKind.Tangle &&
                data.canOpenSource
        // The Actions section is drawn only if at least one action inside it could appear, so no
        // empty titled section is shown.
        if (
            data.showSyncAction ||
            data.liveSync ||
            data.showSourceSettingsAction ||
            data.duplicateCount > 0 ||
            showAnalysisAction ||
            data.onJoinSharedPlaylist != null
        ) {
            sectionContent(title = "Actions") {
                SourceContent(
                    data = data,
                    isFiles = isFiles,
                    showAnalysisAction = showAnalysisAction,
                )
            }
        }
    }
}
