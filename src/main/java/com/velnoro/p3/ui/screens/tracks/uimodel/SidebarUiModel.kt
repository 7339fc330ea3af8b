package com.velnoro.p3.ui.screens.tracks.uimodel

import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.ui.tags.ListPresentationKind

/**
 * The library sidebar as SidebarBuilder lays it out: its sections (sources, captured, filters and
 * the static routes), each a flat list of rows in display order; a row's [SidebarItem.depth] tells
 * how far it is nested under its source.
 */
data class SidebarUiModel(val sections: List<SidebarSection> = emptyList()) {
    data class SidebarSection(val id: String, val title: String, val items: List<SidebarItem>)

    /** How a row reacts while tracks are dragged over the sidebar. */
    enum class DragInteraction { Normal, Blocked, ExpandableContainer, DropTarget }

    /** A fixed workspace row, such as the library or the hidden tracks. */
    data class SourceRow(val id: String, val label: String, val countLabel: String? = null)

    /** A row under a source in the sidebar tree. */
    sealed interface CollectionItem

    sealed interface SidebarItem : CollectionItem {
        val id: String
        val title: String

        /** The name the user gave the row, shown instead of [title]. */
        val overrideTitle: String?
        val depth: Int
        val dragInteraction: DragInteraction

        val key: String get() = id
        val label: String get() = overrideTitle ?: title

        /** A source's row: "source:all" for the whole library, "source:files" for the files. */
        data class MetricSourceItem(
            override val id: String,
            override val title: String,
            override val overrideTitle: String? = null,
            val sourceKey: String,
            val trackCount: String? = null,
            /** The source has rows under it. */
            val value: Boolean = false,
            val expanded: Boolean = false,
            override val dragInteraction: DragInteraction = DragInteraction.Normal,
        ) : SidebarItem {
            override val depth: Int get() = 0
            val metricItemId: String get() = sourceKey
            val sourceName: String get() = sourceKey
            val expandable: Boolean get() = value
        }

        /** A row without a source: a saved filter, the hidden tracks, the captured tracks. */
        data class IdleItem(
            override val id: String,
            override val title: String,
            override val overrideTitle: String? = null,
            val iconKey: String? = null,
            val hasChildren: Boolean = false,
            val expanded: Boolean = false,
            val leadingIconIsDraggable: Boolean = false,
            override val dragInteraction: DragInteraction = DragInteraction.Normal,
        ) : SidebarItem {
            override val depth: Int get() = 0
            val iconName: String? get() = iconKey
        }

        /** A list (or a file source) under its source, that tracks may be dropped on. */
        data class DropItem(
            override val id: String,
            override val title: String,
            override val overrideTitle: String? = null,
            override val depth: Int = 1,
            val sourceKey: String? = null,
            val setKey: String? = null,
            val pendingDelete: Boolean = false,
            val countLabel: String? = null,
            val presentationKind: ListPresentationKind? = null,
            val isDropTarget: Boolean = false,
            val acceptsTracks: Boolean = false,
            val isLinkedToVisibleList: Boolean = false,
            override val dragInteraction: DragInteraction = DragInteraction.Normal,
        ) : SidebarItem {
            val acceptsDrop: Boolean get() = acceptsTracks
            val metricItemId: String? get() = sourceKey
            val format: String? get() = sourceKey
        }

        /** A folder of lists under its source. */
        data class ExpandableItem(
            override val id: String,
            override val title: String,
            override val overrideTitle: String? = null,
            val countLabel: String? = null,
            override val depth: Int = 1,
            val sourceKey: String,
            val sourceItemIdAtSource: String,
            val sourceType: SourceType?,
            val hasChildren: Boolean,
            val isExpanded: Boolean,
            override val dragInteraction: DragInteraction = DragInteraction.Normal,
        ) : SidebarItem {
            val expandable: Boolean get() = hasChildren
            val metricItemId: String get() = sourceKey
        }

        /** A static route: the library, sync and resolve, settings. */
        data class OtherItem(
            override val id: String,
            override val title: String,
            override val overrideTitle: String? = null,
            override val dragInteraction: DragInteraction = DragInteraction.Normal,
        ) : SidebarItem {
            override val depth: Int get() = 0
        }
    }
}
