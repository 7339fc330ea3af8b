package com.velnoro.app.ui.shell.sidebar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagSource
import com.velnoro.p3.ui.screens.tracks.uimodel.SidebarUiModel
import com.velnoro.p3.ui.screens.tracks.uimodel.SidebarUiModel.DragInteraction
import com.velnoro.p3.ui.screens.tracks.uimodel.SidebarUiModel.SidebarItem
import com.velnoro.playlist.ui.dnd.DragBoundsRegistry
import com.velnoro.playlist.ui.dnd.DragState
import com.velnoro.playlist.ui.dnd.LocalDragKey
import kotlinx.coroutines.delay

fun Tag.canAcceptTracks(): Boolean {
  // Items pending deletion refuse tracks even when their capabilities allow adding.
  return capabilities.canAddTracks && source !is TagSource.PendingDeletion
}

fun withSidebarPrefix(name: String, isPinned: Boolean): String =
    (if (isPinned) "shell-sidebar-pinned:" else "shell-sidebar:") + name

/**
 * Returns null when neither prefix matches. The pinned prefix is tested first; the order is
 * harmless since neither prefix starts with the other.
 */
fun stripSidebarPrefix(name: String): String? =
    listOf("shell-sidebar-pinned:", "shell-sidebar:")
        .firstOrNull { name.startsWith(it) }
        ?.let { name.removePrefix(it) }

@Composable
fun isSidebarDragHovered(
  name: String,
): Boolean {
  val dragKey = LocalDragKey.current
  val isPinned = LocalScrollOwnerEnabled.current
  // Pinned and unpinned copies of the same name get different keys, so a hover over one never
  // highlights the other.
  val prefixedKey = remember(name, isPinned) { withSidebarPrefix(name, isPinned) }
  return dragKey?.value == prefixedKey
}

fun resolveNavItemVisualState(
  interaction: DragInteraction,
  isDropHovered: Boolean,
  isExpandHovered: Boolean,
  controlledState: SidebarNavItemVisualState?,
): SidebarNavItemVisualState =
    when (interaction) {
      DragInteraction.Blocked -> SidebarNavItemVisualState.Default
      DragInteraction.ExpandableContainer ->
        if (isExpandHovered) SidebarNavItemVisualState.Hover else SidebarNavItemVisualState.Default
      DragInteraction.DropTarget ->
        if (isExpandHovered || isDropHovered) {
          SidebarNavItemVisualState.Hover
        } else {
          // A drop target falls back to the controlled state only when neither hover applies; for
          // Normal items the controlled state wins over drop hover.
          controlledState ?: SidebarNavItemVisualState.Default
        }
      DragInteraction.Normal -> {
        controlledState
            ?: if (isDropHovered) {
              SidebarNavItemVisualState.Hover
            } else {
              SidebarNavItemVisualState.Default
            }
      }
    }

/**
 * Given the dragging state and an item's [SidebarItem] (with its precomputed flags),
 * returns the [DragInteraction] classification for that item:
 *
 * - [DragInteraction.Normal] — nothing is being dragged.
 * - [DragInteraction.Blocked] — item is not a drop target during drag.
 * - [DragInteraction.ExpandableContainer] — item can be expanded during drag.
 * - [DragInteraction.DropTarget] — item can accept a drop during drag.
 */
fun dragInteractionOf(
  item: SidebarUiModel.SidebarItem,
  isDragging: Boolean,
): DragInteraction {
  if (!isDragging) return DragInteraction.Normal
  return when (item) {
    is SidebarUiModel.SidebarItem.MetricSourceItem ->
      when {
        // The all-sources entry is blocked even when it is expandable.
        item.id == "source:all" -> DragInteraction.Blocked
        item.expandable -> DragInteraction.ExpandableContainer
        else -> DragInteraction.Blocked
      }
    is SidebarUiModel.SidebarItem.ExpandableItem ->
      if (item.expandable) DragInteraction.ExpandableContainer else DragInteraction.Blocked
    is SidebarUiModel.SidebarItem.DropItem ->
      if (item.acceptsDrop) DragInteraction.DropTarget else DragInteraction.Blocked
    is SidebarUiModel.SidebarItem.IdleItem,
    is SidebarUiModel.SidebarItem.OtherItem ->
      DragInteraction.Blocked
  }
}

/**
 * Given the dragging state and a [ShellSidebarListItem], returns the [DragInteraction] for
 * the item. These items only participate as DropTargets during drag.
 */
fun dropInteractionOf(item: ShellSidebarListItem, isDragging: Boolean): DragInteraction {
  // Blocked only while dragging; outside a drag every item is Normal regardless of whether it
  // accepts drops.
  return if (isDragging && item.canAcceptTrackDrop) {
    DragInteraction.DropTarget
  } else if (isDragging) {
    DragInteraction.Blocked
  } else {
    DragInteraction.Normal
  }
}

/**
 * Drag-hover behavior for a sidebar item:
 *
 * 1. **Auto-expand after dwell:** When an expandable container is hovered and [alreadyExpanded]
 *    is false, calls [onEnter] after 500 ms of continuous hover.
 * 2. **Dwell on drop target:** When a drop target is hovered with the [dwellOnDrop] flag,
 *    calls [onExit] after 1000 ms of continuous hover.
 * 3. Reports the item's window bounds to [DragBoundsRegistry] while it responds to hover.
 */
@Composable
fun Modifier.sidebarDragHoverBehavior(
  name: String,
  interaction: DragInteraction,
  alreadyExpanded: Boolean = false,
  dwellOnDrop: Boolean = false,
  onEnter: (() -> Unit)? = null,
  onExit: (() -> Unit)? = null,
): Modifier {
  val dragKey = LocalDragKey.current
  val isPinned = LocalScrollOwnerEnabled.current
  val prefixedKey = remember(name, isPinned) { withSidebarPrefix(name, isPinned) }
  val isDragging = DragState.isActive
  // Keeps the newest callbacks so the long-running effect calls them without restarting when only
  // the lambdas change.
  val currentOnEnter by rememberUpdatedState(onEnter)
  val currentOnExit by rememberUpdatedState(onExit)

  // Determine if this item should respond to hover during drag.
  val shouldRespondToHover =
      isDragging &&
          when (interaction) {
            // An expandable container without an expand callback has nothing to do on hover, so it
            // neither registers bounds nor counts as hovered.
            DragInteraction.ExpandableContainer -> onEnter != null
            DragInteraction.DropTarget -> true
            else -> false
          }

  val isHovered = shouldRespondToHover && dragKey?.value == prefixedKey

  // Only unregisters, on dispose or when the key or hover eligibility changes; registering happens
  // in the positioning callback below, so an item that stops responding drops out of the registry.
  DisposableEffect(prefixedKey, shouldRespondToHover) {
    onDispose {
      DragBoundsRegistry.unregister(prefixedKey)
    }
  }

  // Auto-expand and drop-target dwell effects.
  LaunchedEffect(prefixedKey, isDragging, isHovered, interaction, alreadyExpanded, dwellOnDrop) {
    if (!isHovered) return@LaunchedEffect
    when {
      interaction == DragInteraction.ExpandableContainer && !alreadyExpanded -> {
        delay(500L)
        // Re-checked after the delay because the drag may have ended or moved to another item
        // while suspended; the effect is also cancelled and restarted whenever isHovered or the
        // other keys change.
        if (DragState.isActive && dragKey?.value == prefixedKey && !alreadyExpanded) {
          currentOnEnter?.invoke()
        }
      }
      interaction == DragInteraction.DropTarget && dwellOnDrop -> {
        delay(1000L)
        // Same post-delay check as the expand branch, so the dwell callback only fires if this
        // item is still the drag key after a full second.
        if (DragState.isActive && dragKey?.value == prefixedKey) {
          currentOnExit?.invoke()
        }
      }
    }
  }

  // Report bounds while this item responds to hover during drag.
  return onGloballyPositioned { coords ->
    if (shouldRespondToHover) {
      // Position is in window coordinates, so every registered item shares one coordinate space.
      val bounds = coords.positionInWindow()
      DragBoundsRegistry.register(prefixedKey, bounds, coords.size)
    }
  }
}
