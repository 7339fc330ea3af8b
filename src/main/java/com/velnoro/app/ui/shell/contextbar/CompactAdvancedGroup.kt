/*
 * Bundles conditions under one AdvancedGroupOperator with an id that may be null; data-class
 * equality compares the conditions list element by element, in order.
 */
package com.velnoro.app.ui.shell.contextbar

import com.velnoro.p3.ui.components.filters.AdvancedGroupOperator

data class CompactAdvancedGroup(
  val id: String?,
  val operator: AdvancedGroupOperator,
  val conditions: List<CompactAdvancedCondition>,
)
