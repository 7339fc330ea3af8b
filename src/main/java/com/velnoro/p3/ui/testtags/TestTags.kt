/*
 * Builds test-tag strings by appending a caller-supplied id, name or key to a fixed
 * colon-separated prefix, so the same function and argument always yield the same tag.
 */
package com.velnoro.p3.ui.testtags

object TestTags {
    /**
     * Settings nav uses the ui-shell prefix, while the settings page tags start with settings
     * directly.
     */
    fun nav(label: String) = "ui-shell:settings:nav:$label"
    fun betaFeatureSwitch(featureName: String) = "ui-shell:settings:beta-features:switch:$featureName"
    fun sidebarItem(folderName: String) = "ui-shell:sidebar:item:$folderName"
    fun filterOptionIcon(persistKey: String) = "ui-shell:filter-options:icon:$persistKey"
    fun saveFilterDialogIcon(persistKey: String) = "ui-shell:save-filter-dialog:icon:$persistKey"
    fun musicServerCard(backendId: String) = "settings:music-servers:card:$backendId"
    fun bandcampFormat(format: String) = "settings:bandcamp-purchase-downloads:format:$format"
    fun browserExtension(profileId: String) = "settings:browser-extension:browser:$profileId"
    fun bandcampTarget(targetId: String) = "settings:bandcamp-purchase-downloads:target:$targetId"
    /**
     * Extends the sidebarItem tag for the same folder, e.g. folder Mix gives
     * ui-shell:sidebar:item:Mix:rename-field.
     */
    fun sidebarRenameField(folderName: String) = "ui-shell:sidebar:item:$folderName:rename-field"
    fun syncFilter(filterId: String) = "ui-shell:sync-review:filter:$filterId"
    fun syncPlaylist(playlistId: String) = "ui-shell:sync-review:playlist:$playlistId"
    /**
     * Keyed by togglerate id; the menu variant adds a menu segment to stay distinct.
     */
    fun syncUndo(togglerateId: String) = "ui-shell:sync-review:undo:$togglerateId"
    fun syncMenuUndo(togglerateId: String) = "ui-shell:sync-review:menu:undo:$togglerateId"
    /**
     * Row-menu tags use the item's name, while keep, ignore and row tags use its id.
     */
    fun syncRowMenuUndo(itemName: String) = "ui-shell:sync-review:row-menu:undo:$itemName"
    fun syncRowMenuIgnore(itemName: String) = "ui-shell:sync-review:row-menu:ignore:$itemName"
    fun syncKeep(itemId: String) = "ui-shell:sync-review:keep:$itemId"
    fun syncIgnore(itemId: String) = "ui-shell:sync-review:ignore:$itemId"
    fun syncShowAgain(differenceKey: String) = "ui-shell:sync-review:show-again:$differenceKey"
    fun syncRow(itemId: String) = "ui-shell:sync-review:row:$itemId"
    fun syncRowActions(itemId: String) = "ui-shell:sync-review:row-actions:$itemId"
    /**
     * Keyed by a result string; the artwork and playlist variants add a segment after not-synced.
     */
    fun syncNotSynced(result: String) = "ui-shell:sync-review:not-synced:$result"
    fun syncNotSyncedArtwork(result: String) = "ui-shell:sync-review:not-synced:artwork:$result"
    fun syncUndone(itemId: String) = "ui-shell:sync-review:undone:$itemId"
    fun syncNotSyncedPlaylist(result: String) = "ui-shell:sync-review:not-synced:playlist:$result"
    fun changeSource(sourceId: String) = "ui-shell:change-review:source:$sourceId"
    fun changeUndoList(sourceId: String) = "ui-shell:change-review:undo-list:$sourceId"
    /**
     * Keyed by difference key, like syncShowAgain.
     */
    fun ignoredRemove(differenceKey: String) = "ui-shell:ignored-differences:remove:$differenceKey"
}
