package com.velnoro.playlist.ui.shell.sharedplaylist

/**
 * The summary of one shared list's membership:
 * - [isOwner]: whether the current user owns this list.
 * - [isTag]: whether the list is a shared tag rather than a shared playlist.
 * - [ownerName]: the name of the list's owner.
 * - [memberNames]: the names of the list's members.
 * - [inviteUrl]: the link others join the list through.
 * - [canEdit]: whether you are a collaborator rather than a follower.
 */
data class SharedListSummary(
    val isOwner: Boolean,
    val isTag: Boolean,
    val ownerName: String,
    val memberNames: List<String>,
    val inviteUrl: String,
    val canEdit: Boolean,
)
