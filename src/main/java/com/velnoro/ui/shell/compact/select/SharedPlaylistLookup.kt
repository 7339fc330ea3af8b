/*
 * A single-method lookup, writable as a lambda, that maps an id to its shared-list actions model,
 * or null when there is none.
 */
package com.velnoro.ui.shell.compact.select

import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedListActionsUiModel

internal fun interface SharedPlaylistLookup {
    fun findSharedPlaylist(id: String): SharedListActionsUiModel?
}
