/*
 * Immutable value for one condition: its row id, filter column, field label and a summary that may
 * be null.
 */
package com.velnoro.app.ui.shell.contextbar

import com.velnoro.p3.ui.components.filters.FilterColumnId

data class CompactAdvancedCondition(
  val rowId: String,
  val columnId: FilterColumnId,
  val fieldLabel: String,
  val summary: String?,
)
