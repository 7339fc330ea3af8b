package com.velnoro.app.ui.shell.contextbar

import androidx.compose.runtime.Immutable
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.filtering.FilterNode
import com.velnoro.p3.domain.filtering.SavedFilter
import com.velnoro.p3.ui.filterstate.FilterUiState
import com.velnoro.p3.ui.components.filters.FilterCatalogFlows
import com.velnoro.p3.ui.components.filters.FilterColumn
import com.velnoro.p3.ui.components.filters.FilterColumnId

/**
 * State passed by a tab's route composable to the context filter bar: catalog data, filter state,
 * column availability and the flags that drive the bar's actions.
 */
@Immutable
data class ContextFilterBarState(
  val contextKey: String,
  val filterUiState: FilterUiState,
  val filterCatalogController: FilterCatalogFlows,
  val allTags: List<Tag>,
  val localSources: List<String>,
  val savedFilters: List<SavedFilter>,
  val currentSavedFilterId: String?,
  val resolveSavedFilterNodes: (List<String>) -> List<FilterNode>,
  val availableColumns: List<FilterColumn>,
  val exposedColumns: List<FilterColumnId>,
  val advancedFilterExposed: Boolean,
  val hasAdvancedFilterConditions: Boolean,
  val advancedFilterExcluded: Boolean,
  val fieldPickerOpen: Boolean,
  val canResetFilter: Boolean,
  val canSaveFilter: Boolean,
  val canOverwriteCurrentFilter: Boolean,
  val matchCountLabel: String?,
  val isSavedFilterScope: Boolean,
  val noMatchesStateOffersReset: Boolean,
  /** Row ids the active page filters over. */
  val pageScopeRowIds: Set<String>,
  /** Compact mode: render only the field picker popover. */
  val compactPickerOnly: Boolean,
)
