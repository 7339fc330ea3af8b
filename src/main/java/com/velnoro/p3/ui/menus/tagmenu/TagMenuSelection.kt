package com.velnoro.p3.ui.menus.tagmenu

sealed interface TagMenuSelection {
    data class SingleSelection(
        val trackId: Long,
        val trackIdsAtSources: Map<Long, List<String>>,
    ) : TagMenuSelection

    /**
     * The outer key is the track id and the inner map matches SingleSelection.trackIdsAtSources.
     */
    data class BulkSelection(
        val trackIdsAtSources: Map<Long, Map<Long, List<String>>>,
    ) : TagMenuSelection {
        /**
         * Track ids come only from the map keys, so a track needs an entry to be selected.
         */
        val trackIds: Set<Long>
            get() = trackIdsAtSources.keys
    }
}
