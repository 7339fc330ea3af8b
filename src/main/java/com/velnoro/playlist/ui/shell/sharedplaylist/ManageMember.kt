package com.velnoro.playlist.ui.shell.sharedplaylist

/** One member row in the manage list. */
data class ManageMember(val name: String, val isOwner: Boolean, val collaborator: Boolean)
