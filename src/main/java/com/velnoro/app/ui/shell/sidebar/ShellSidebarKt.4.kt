package com.velnoro.app.ui.shell.sidebar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.playlist.ui.dnd.DragState
import com.velnoro.p3.ui.screens.tracks.uimodel.SidebarUiModel
import com.velnoro.p3.ui.testtags.TestTags

@Composable
private fun EmptySourcesAction(onAddSourcePressed: () -> Unit) {
  // The three empty-state actions share this padding and TopStart alignment so they line up under
  // their section headers; keep them in step when changing one.
  Box(
    modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
    contentAlignment = Alignment.TopStart,
  ) {
    TangleButton(
      text = "Add source",
      onClick = onAddSourcePressed,
      size = TangleButtonSize.Small,
      appearance = TangleButtonAppearance.Tonal,
      tone = TangleButtonTone.Neutral,
      leadingIcon = AppIcons.plus,
      trailingIcon = null,
    )
  }
}

@Composable
private fun EmptyListsAction(onAddListPressed: () -> Unit) {
  Box(
    modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
    contentAlignment = Alignment.TopStart,
  ) {
    TangleButton(
      text = "Create list",
      onClick = onAddListPressed,
      size = TangleButtonSize.Small,
      appearance = TangleButtonAppearance.Tonal,
      tone = TangleButtonTone.Neutral,
      leadingIcon = AppIcons.plus,
      trailingIcon = null,
    )
  }
}

@Composable
private fun EmptyFoldersAction(onAddFolderPressed: () -> Unit) {
  Box(
    modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
    contentAlignment = Alignment.TopStart,
  ) {
    TangleButton(
      text = "Add folder",
      onClick = onAddFolderPressed,
      size = TangleButtonSize.Small,
      appearance = TangleButtonAppearance.Tonal,
      tone = TangleButtonTone.Neutral,
      leadingIcon = AppIcons.plus,
      trailingIcon = null,
    )
  }
}

@Composable
private fun DeveloperOptionsRow(developerOptionsContent: (@Composable () -> Unit)?) {
  // DragState.isActive is read once per composition, so the row shows as Blocked for as long as
  // any drag is in progress.
  val dragInteraction = if (DragState.isActive) {
    SidebarUiModel.DragInteraction.Blocked
  } else {
    SidebarUiModel.DragInteraction.Normal
  }
  val icon = SidebarIcons.ofVectors(AppIcons.flask, AppIcons.flaskFill)
  val testTag = TestTags.sidebarItem("workspace:developer-options")
  if (developerOptionsContent == null) {
    // Without expandable content the row is a plain, inert navigation item.
    SidebarNavItem(
      item = SidebarItem(
        row = SidebarRowPresentation(
          label = "Developer options",
          icon = icon,
          testTag = testTag,
        ),
        dragInteraction = dragInteraction,
      ),
      callbacks = SidebarNavItemCallbacks(onClick = {}),
    )
  } else {
    // The "developer-options" key and the header lambda let SettingsItemRow own the expanded state
    // and toggle; the header only renders it.
    SettingsItemRow("developer-options", developerOptionsContent) { expanded, onToggle ->
      DeveloperOptionsHeader(icon, testTag, dragInteraction, expanded, onToggle)
    }
  }
}

@Composable
private fun ColumnScope.SidebarLoadingState() {
  // weight(1f) makes the loading column take the remaining height of the parent Column, so this
  // only compiles inside a ColumnScope.
  Column(
    modifier = Modifier.fillMaxWidth().weight(1f).padding(TangleDesignSystem.spacing.inset),
    verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.gap),
    horizontalAlignment = Alignment.Start,
  ) {
    // A single placeholder with no label stands in while the sidebar loads.
    SidebarLoadingPlaceholder(null) {}
  }
}

/** Whether this list item matches any of the given list-scope filters. */
private fun ShellSidebarListItem.matchesFilters(
  filters: Set<ListScopeFilter>,
  metricsFor: () -> Map<String, ShellSidebarMetric>,
): Boolean =
  filters.isEmpty() /* include everything */ ||
    filters.any { filter ->
      when (filter) {
        ListScopeFilter.Combined -> isLinked
        ListScopeFilter.Pending -> isPending
        // An item with no metric entry, or a null totalCount, never matches Empty; only a recorded
        // count of exactly zero does.
        ListScopeFilter.Empty -> metricsFor()[metricItemId]?.totalCount == 0L
      }
    }
