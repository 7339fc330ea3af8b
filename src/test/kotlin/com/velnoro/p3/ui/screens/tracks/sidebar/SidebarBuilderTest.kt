package com.velnoro.p3.ui.screens.tracks.sidebar

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagCapabilities
import com.velnoro.p3.domain.core.TagSource
import com.velnoro.p3.domain.core.TagType
import com.velnoro.p3.ui.screens.tracks.uimodel.SidebarUiModel.DragInteraction
import com.velnoro.p3.ui.screens.tracks.uimodel.SidebarUiModel.SidebarItem
import kotlin.test.Test
import kotlin.test.assertEquals

class SidebarBuilderTest {
    private val house = Tag(TagSource.Active(Source.Spotify(3), "p1"), "House", TagType.Playlist, capabilities = TagCapabilities(canAddTracks = true))
    private val archive = Tag(TagSource.Active(Source.Spotify(3), "p2"), "Archive", TagType.Playlist)

    private fun build(dragging: Boolean, captures: Boolean) = SidebarBuilder.buildSidebar(
        filterSourceNames = listOf("Spotify", "Tangle"),
        expandedSourceNames = setOf("Spotify"),
        allTags = listOf(house, archive),
        savedFilters = emptyList(),
        dragBlocked = dragging,
        libraryHeaderName = "Library",
        hasAnyCaptureRecords = captures,
        enableContentCapture = true,
    )

    @Test
    fun anExpandedSourceListsItsListsAndTheLibraryOwnSourceShowsOnlyWithLists() {
        val model = build(dragging = false, captures = false)
        assertEquals(listOf("sources", "filters"), model.sections.map { it.id })
        val rows = model.sections.first().items
        assertEquals(listOf("Library", "Hidden tracks", "Spotify", "Archive", "House"), rows.map { it.label })
        assertEquals(listOf(0, 0, 0, 1, 1), rows.map { it.depth })
        assertEquals(listOf("sources", "captured", "filters"), build(dragging = false, captures = true).sections.map { it.id })
    }

    @Test
    fun whileTracksAreDraggedOnlyListsThatTakeTracksAreDropTargets() {
        val lists = build(dragging = true, captures = false).sections.first().items.filterIsInstance<SidebarItem.DropItem>()
        assertEquals(listOf(DragInteraction.Blocked, DragInteraction.DropTarget), lists.map { it.dragInteraction })
        assertEquals(listOf(false, true), lists.map { it.acceptsDrop })
    }
}
