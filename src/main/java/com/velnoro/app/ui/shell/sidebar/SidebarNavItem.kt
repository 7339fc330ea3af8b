/*
 * Draws one sidebar navigation row in Compose. The row is a 36 dp rounded container whose colours
 * come from a visual state, which is resolved from the drag interaction, pointer hover, drag-hover
 * and an optional override. Inside it sit depth guide lines, an optional source stack, the leading
 * caret or icon, the label or an inline editor, and a trailing slot. The trailing count text is
 * derived from the shared metrics state through formatLabel. Clicks are turned off while the row
 * is edited or dragged, and the caret toggles expansion only when a toggle callback is supplied.
 */
package com.velnoro.app.ui.shell.sidebar

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.TangleTheme
import com.velnoro.p3.ui.designsystem.components.TangleBadge
import com.velnoro.p3.ui.designsystem.components.TangleBadgeSize
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.TangleIcons
import com.velnoro.p3.ui.designsystem.modifiers.clickableNoIndication
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens
import com.velnoro.p3.ui.shell.sidebar.SidebarCounterIndicator
import com.velnoro.p3.ui.screens.tracks.uimodel.SidebarUiModel
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome

/**
 * Rows render in edit mode only when both edit callbacks are present. When item.editing is true
 * but either callback is missing, the row falls back to the normal label view.
 */
@Composable
fun SidebarNavItem(
  item: SidebarNavItemModel,
  modifier: Modifier = Modifier,
  callbacks: SidebarNavItemCallbacks = SidebarNavItemCallbacks(),
) {
  val row = item.presentation
  val metricsState = LocalMetricsState.current
  // The remember keys rebuild the derived state when the metric id, count label or state holder
  // change. Inside derivedStateOf, formatLabel reads metricsState.value, so a metrics update
  // recomposes the row only if the resulting string actually changes.
  val countText by
    remember(row.metricItemId, row.countLabel, metricsState) {
      derivedStateOf { formatLabel(row, metricsState) }
    }
  val interactionSource = remember { MutableInteractionSource() }
  val isHovered by interactionSource.collectIsHoveredAsState()
  // Drag-hover state is only tracked for rows that carry a drag key.
  val isHoverActiveForDrag: Boolean? = item.dragHoverItemId?.let { isSidebarDragHovered(it) }
  val visualState =
    resolveNavItemVisualState(
      item.dragInteraction,
      isHovered,
      isHoverActiveForDrag == true,
      row.visualStateOverride,
    )
  val shape = RoundedCornerShape(TangleDesignSystem.radii.medium)
  val colors = navItemStyle(row.selected, visualState)
  // Every drag interaction other than Normal and DropTarget counts as dragging. A drop target
  // therefore keeps full opacity and stays clickable.
  val isDragging =
    item.dragInteraction != SidebarUiModel.DragInteraction.Normal &&
      item.dragInteraction != SidebarUiModel.DragInteraction.DropTarget
  // Despite its name, this flag is used only to decide whether the disclosure caret can appear. It
  // needs both children and a toggle callback.
  val canEditLabel = item.hasChildren && callbacks.onToggle != null
  val isCompact = LocalShellChrome.current == ShellChrome.Compact
  // Requiring both callbacks here is what lets the "!!" calls in the editing branch below never
  // throw.
  val isEditing = item.editing && callbacks.onEditCommit != null && callbacks.onEditCancel != null
  val isVisualHover =
    visualState == SidebarNavItemVisualState.Hover && row.actions.isNotEmpty() && !isEditing

  // rememberInfiniteTransition is called only while item.animateSyncingIcon is true. With
  // LinearEasing and a 1000 ms tween, the icon turns a full 360° each second at constant speed,
  // for example 90° at 250 ms. Otherwise the angle stays at 0.
  val syncIconRotation =
    if (item.animateSyncingIcon) {
      val infiniteTransition = rememberInfiniteTransition(label = "sidebarSyncIcon")
      val rotation by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec =
          infiniteRepeatable(
            animation = tween(1000, easing = LinearEasing),
          ),
        label = "sidebarSyncIconRotation",
      )
      rotation
    } else {
      0f
    }

  // Rows being edited or dragged don't react to clicks.
  val onClick = if (!isEditing && !isDragging) callbacks.onClick else null

  // The clip comes before the background so the fill follows the rounded shape. Hover tracking is
  // disabled while editing, so an edited row does not keep a stale hover highlight. The hand
  // cursor and the click handler are attached only when a click callback survives the edit/drag
  // check. A dragged row is drawn at half opacity through the graphics layer, without
  // recomposition.
  val containerModifier = modifier
      .fillMaxWidth()
      .height(36.dp)
      .clip(shape)
      .background(colors.background)
      .hoverable(interactionSource, enabled = !isEditing)
      .then(if (onClick != null) Modifier.pointerHoverIcon(PointerIcon.Hand) else Modifier)
      .then(if (onClick != null) Modifier.clickableNoIndication(onClick) else Modifier)
      .then(row.testTag?.let { Modifier.testTag(it) } ?: Modifier)
      .semantics {
        role = Role.Button
        selected = row.selected
        row.accessibleName?.let { contentDescription = it }
      }
      .graphicsLayer { alpha = if (isDragging) 0.5f else 1f }

  Row(
    modifier = containerModifier.padding(horizontal = 8.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start,
  ) {
    // Hierarchy guide lines, one slot per depth level.
    repeat(clampDepth(item.depth)) {
      // Kotlin parses this as "if selected then selectedTreeColor else (treeColor ?: tone4)".
      // Selected rows always use selectedTreeColor, and the tone4 fallback applies only to
      // unselected rows whose treeColor is null.
      val lineColor =
        if (row.selected) item.selectedTreeColor else item.treeColor ?: DesignColors.ContrastTheme.ContrastPrimary.tone4
      // Each depth level adds a 20 dp slot plus an 8 dp spacer. A depth of 5 is clamped to 3,
      // which gives 84 dp of indentation.
      SidebarTreeSlot(tint = lineColor)
      Spacer(modifier = Modifier.width(8.dp))
    }

    if (item.leadingSources.isNotEmpty()) {
      SidebarSourceStack(sources = item.leadingSources)
      Spacer(modifier = Modifier.width(8.dp))
    }

    // The caret appears for expandable rows either always in the compact shell or only on hover
    // elsewhere. In the compact shell, locked also keeps the row icon beside the caret. The
    // rotation modifier reaches only the row icon, never the caret.
    SidebarLeadingIcon(
      icon = row.icon,
      selected = row.selected,
      iconTint = colors.icon,
      visible = canEditLabel && (isCompact || visualState == SidebarNavItemVisualState.Hover),
      locked = isCompact,
      expanded = item.expanded,
      onClick = callbacks.onToggle,
      modifier = Modifier.graphicsLayer { rotationZ = syncIconRotation },
    )

    Spacer(modifier = Modifier.width(8.dp))

    if (isEditing) {
      // While editing, the trailing slot stays empty and the row's click
      // handler is disabled.
      SidebarEditableLabel(
        initialValue = row.label,
        onCommit = callbacks.onEditCommit!!,
        onCancel = callbacks.onEditCancel!!,
        modifier = Modifier.weight(1f),
        testTag = item.editFieldTestTag,
      )
    } else {
      Row(
        modifier = Modifier.weight(1f),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // weight with fill = false lets a long label shrink and ellipsize while the badge stays
        // right after the text. Without it, the badge would be pushed to the far end.
        TangleText(
          text = row.label,
          modifier = Modifier.weight(1f, fill = false),
          style = if (row.selected) TangleTheme.typography.bodyStrong else TangleTheme.typography.label,
          color = colors.text,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
        // Optional badge, top-aligned next to the label.
        row.badgeLabel?.let { badge ->
          Spacer(modifier = Modifier.width(4.dp))
          TangleBadge(
            label = badge,
            modifier = Modifier.align(Alignment.Top),
            size = TangleBadgeSize.XSmall,
          )
        }
      }
    }

    // Trailing slot — three shapes:
    //   (a) edit mode: keep blank.
    //   (b) hover (visualState == Hover, no edit, row has actions): the
    //       action chip row.
    //   (c) otherwise: the count text or a non-None counter indicator;
    //       else nothing.
    when {
      isEditing -> Unit
      isVisualHover -> {
        Spacer(modifier = Modifier.width(8.dp))
        SidebarItemActions(actions = row.actions, selected = row.selected)
      }
      // The slot is empty only when there is no count text and the indicator is None. A non-None
      // indicator alone still renders SidebarCount with empty text.
      countText == null && item.counterIndicator == SidebarCounterIndicator.None -> Unit
      else -> {
        Spacer(modifier = Modifier.width(8.dp))
        SidebarCount(
          text = countText ?: "",
          selected = row.selected,
          showNoneIndicator = item.showWarningIndicator,
          indicator = item.counterIndicator,
        )
      }
    }
  }
}

/**
 * Leading slot of a sidebar row: a disclosure caret, the row icon, or both.
 *
 * The caret is shown when [visible] is true; it rotates by 90° when
 * [expanded]. While it is clickable ([visible] and a non-null [onClick]),
 * hovering it swaps the tint to an accent colour, with a separate colour for
 * selected rows. With [locked] set, the caret and the row icon are shown side
 * by side; without a caret only the row icon is drawn.
 */
@Composable
private fun SidebarLeadingIcon(
  icon: SidebarIcon?,
  selected: Boolean,
  iconTint: Color,
  visible: Boolean,
  locked: Boolean,
  expanded: Boolean,
  onClick: (() -> Unit)?,
  modifier: Modifier = Modifier,
) {
  // The caret accepts hover, the hand cursor and clicks only when it is shown and a toggle
  // callback exists.
  val caretInteractive = onClick != null && visible
  val interactionSource = remember { MutableInteractionSource() }
  val isHovered by interactionSource.collectIsHoveredAsState()
  // The hover accent replaces the tint on the caret only. The row icon always receives the
  // unmodified iconTint.
  val effectiveTint =
    if (caretInteractive && isHovered) {
      if (selected) DesignColors.ContrastTheme.ContrastSecondary.tone9 else DesignColors.ContrastTheme.ContrastSecondary.tone6
    } else {
      iconTint
    }
  // The returned State is read inside the graphicsLayer block, not during composition. Each
  // animation frame therefore updates the layer's rotation, turning the caret 90° when expanded,
  // without recomposing the icon.
  val rotation =
    animateFloatAsState(
      targetValue = if (expanded) 90f else 0f,
      animationSpec =
        tween(
          durationMillis = 200,
          easing = MotionTokens.MotionAliases.emphasizedEasing,
        ),
      label = "sidebarCaretRotation",
    )
  // The caret is built once as a lambda because two of the three layout branches below emit it.
  val caretContent = @Composable {
    Box(
      modifier =
        Modifier
          .size(20.dp)
          .hoverable(interactionSource, enabled = caretInteractive)
          .then(if (caretInteractive) Modifier.pointerHoverIcon(PointerIcon.Hand) else Modifier)
          .then(if (caretInteractive) Modifier.clickableNoIndication(onClick) else Modifier),
      contentAlignment = Alignment.Center,
    ) {
      TangleIcon(
        imageVector = AppIcons.caretRight,
        contentDescription = if (expanded) "Collapse" else "Expand",
        modifier = Modifier.size(16.dp).graphicsLayer { rotationZ = rotation.value },
        tint = effectiveTint,
      )
    }
  }
  // There are three outcomes. Visible and locked shows the caret followed by the row icon. Visible
  // alone shows only the caret, so the row icon and its modifier are dropped. Not visible shows
  // only the row icon.
  if (visible && locked) {
    Row(
      verticalAlignment = Alignment.CenterVertically,
    ) {
      caretContent()
      Spacer(modifier = Modifier.width(4.dp))
      SidebarIcon(icon, selected, iconTint, modifier)
    }
  } else if (visible) {
    caretContent()
  } else {
    SidebarIcon(icon, selected, iconTint, modifier)
  }
}

/**
 * 1-dp vertical line centred in a 20-dp-wide, full-height cell.
 */
@Composable
private fun SidebarTreeSlot(tint: Color) {
  Box(
    modifier = Modifier.width(20.dp).fillMaxHeight(),
    contentAlignment = Alignment.Center,
  ) {
    // The outer box centres this 1 dp line horizontally within the 20 dp slot.
    Box(
      modifier =
        Modifier
          .width(1.dp)
          .fillMaxHeight()
          .background(tint),
    )
  }
}

/**
 * Clamps row depth to the supported 3-level outline cap.
 */
internal fun clampDepth(depth: Int): Int = depth.coerceIn(0, 3)

/**
 * Returns the text for the trailing slot, or null, which the caller treats as "no count".
 */
private fun formatLabel(
  row: SidebarRowPresentation,
  metricsState: State<ShellSidebarMetricsState>,
): String? {
  // A null metric id or an id missing from the metrics map yields no metric text, so only
  // countLabel reaches mergeStatusText. This lookup reads metricsState.value, which is what lets
  // the derivedStateOf in SidebarNavItem track metrics updates.
  val metric = row.metricItemId?.let { metricsState.value.metrics[it] }
  val metricText = metric?.let { formatCount(it) }
  return mergeStatusText(row.countLabel, metricText)
}
