package com.velnoro.p3.ui.screens.tracks.sidebar

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagKeys
import com.velnoro.p3.domain.library.LibraryTagRules

/**
 * Builds the sidebar child key for a tag, using a separate prefix for playlists.
 */
internal fun childKeyForTag(tag: Tag): String =
    when {
        // Playlists are checked first, so a playlist tag never gets the plain tag prefix.
        LibraryTagRules.isPlaylist(tag) -> "source-child:playlist:${TagKeys.keyOf(tag)}"
        else -> "source-child:tag:${TagKeys.keyOf(tag)}"
    }

/**
 * Joins with a colon, for example "a" and "b" give "a:b".
 */
internal fun joinKey(parts: String, tagKey: String): String = "$parts:$tagKey"

/**
 * Gives "source-child:folder:" plus the folder key, a colon and the tag key.
 */
internal fun folderChildKey(folderKey: String, tagKey: String): String =
    "source-child:folder:${joinKey(folderKey, tagKey)}"
