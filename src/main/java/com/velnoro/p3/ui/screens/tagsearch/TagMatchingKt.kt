/*
 * Decides whether a tag corresponds to a source by comparing the key TagKeys builds for the tag
 * with one built from the source.
 */
package com.velnoro.p3.ui.screens.tagsearch

import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagKeys
import com.velnoro.p3.domain.core.TagSource

private fun matchesKey(tag: Tag, source: TagSource): Boolean =
    TagKeys.forTag(tag) == keyOf(source)

/**
 * Joins the origin's type name, the origin id and the source id with colons, so type X, origin 7,
 * source 3 gives "X:7:3".
 */
private fun keyOf(source: TagSource) = "${source.source.type.name}:${source.source.id}:${source.id}"

/** Whether a category [tag] corresponds to the selected [source]. */
fun matches(tag: Tag, source: TagSource): Boolean = matchesKey(tag, source)
