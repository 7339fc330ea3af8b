package com.velnoro.app.ui.shell.dialogs

import com.velnoro.p3.domain.core.Source
import com.velnoro.player.ui.components.MembershipPopoverFilter
import com.velnoro.player.ui.components.isTaggableFilter
import com.velnoro.p3.ui.tags.ListPresentationKind

/**
 * Builds the [CreateListRequest] for the given filter: a taggable filter makes a tag, any other
 * filter makes a playlist.
 */
object ListPresentationFactory {
fun create(
    activeCollectionFilter: MembershipPopoverFilter,
    name: String,
    suggestedSources: List<Source>,
    assignmentContext: CreateListAssignmentContext?,
): CreateListRequest = CreateListRequest(
    initialType = if (isTaggableFilter(activeCollectionFilter)) ListPresentationKind.Tag else ListPresentationKind.Playlist,
    connectedSources = suggestedSources,
    assignmentContext = assignmentContext,
    initialName = name.trim(),
)
}
