package com.velnoro.p3.data.sync

/**
 * The settings that travel with the cloud library from one device to the next, by their key in the
 * settings file; the others stay with the device.
 */
object RoamingPreferenceCatalog {
    data class RoamingPreference(val id: String)

    val all: List<RoamingPreference> = listOf(
        "merge_dialog_enabled",
        "auto_merge",
        "metadata_sync_enabled",
        "show_folders",
        "show_stars",
        "cleanup_empty_playlists_with_track",
        "cleanup_empty_playlists_on_removal",
        "delete_propagation_enabled",
        "bandcamp_sync_lists",
    ).map(::RoamingPreference)
}
