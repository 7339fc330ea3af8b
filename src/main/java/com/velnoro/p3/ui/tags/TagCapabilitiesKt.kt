/*
 * Checks a tag's capability flags for adding or removing tracks.
 */
package com.velnoro.p3.ui.tags

import com.velnoro.p3.domain.core.Tag

fun Tag.canModifyTracks(removing: Boolean): Boolean = if (removing) capabilities.canRemoveTracks else capabilities.canAddTracks

/**
 * Null when allowed; an add-only tag asked about removing gets a message naming its source type.
 */
fun Tag.readOnlyReason(removing: Boolean): String? =
    if (canModifyTracks(removing)) null
    else if (removing && capabilities.canAddTracks) "${source.source.type.displayName()} only supports adding tracks"
    else "Read only"
