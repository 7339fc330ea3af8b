/*
 * Holds a pending playlist assignment, a notification and a changed playlist key, each null by
 * default.
 */
package com.velnoro.app.ui.shell.library

data class LibraryTrackAssignmentUiState(
  val pendingPlaylistAssignment: PendingPlaylistAssignment? = null,
  val notification: LibraryAssignmentNotification? = null,
  val changedPlaylistKey: String? = null,
)
