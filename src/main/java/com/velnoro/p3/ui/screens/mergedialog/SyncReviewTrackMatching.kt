/*
 * Holds per-platform track counts to add, still looking, and needing a check.
 */
package com.velnoro.p3.ui.screens.mergedialog

data class SyncReviewTrackMatching(
  val platformName: String,
  val willAdd: Int,
  val stillLooking: Int,
  val needsCheck: Int,
)
