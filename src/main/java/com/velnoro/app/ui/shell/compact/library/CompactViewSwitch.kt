/*
 * Draws a pill-shaped two-segment toggle between the list and graph track views, with a highlight
 * that slides behind the selected segment, and supplies helpers for reserved layout space and for
 * show and hide animations. The caller passes the current view in; a segment click only reports
 * the tapped view through onViewChange, so the caller must pass the new value back before the
 * indicator and tints move. The indicator position is the view's enum ordinal times one segment
 * plus one gap, so it relies on the enum order matching the Row order of List then Graph. Every
 * animation reads LocalReduceMotion and switches to shorter fades or instant snaps.
 */
package com.velnoro.app.ui.shell.compact.library

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.tokens.LocalReduceMotion
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens

/** The outer size of the shared list + graph view switch. */
val CompactViewSwitchSize: Dp = 52.dp

/** Dimensions of a single segment of the view switch. */
private val SegmentWidth = 48.dp
/**
 * The sliding indicator uses these same two sizes, so it exactly covers one segment.
 */
private val SegmentHeight = 44.dp
/**
 * Used both as the Row gap and in the indicator offset math, so the two stay aligned only while
 * they share this value.
 */
private val SegmentSpacing = 2.dp

/** Space reserved beside the view switch when it is shown, never negative. */
fun compactViewSwitchEndReservation(visible: Boolean, endInset: Dp): Dp =
    if (visible) (CompactViewSwitchSize + endInset + 8.dp - 16.dp).coerceAtLeast(0.dp) else 0.dp

/** Widens the anchor so it also fits the control and its leading inset once the control has a width. */
fun compactLibraryControlAnchorWidth(
    minimumWidth: Dp,
    controlWidth: Dp,
    leadingInset: Dp,
): Dp = if (controlWidth > 0.dp) maxOf(minimumWidth, leadingInset + controlWidth + 8.dp) else minimumWidth

/**
 * With reduced motion this is a plain 80 ms tween with no custom easing; otherwise it is 200 ms
 * with the standard easing.
 */
fun compactViewSwitchFadeSpec(reduceMotion: Boolean): AnimationSpec<Float> =
    if (reduceMotion) tween(80) else tween(durationMillis = 200, easing = MotionTokens.Easings.standardEasing)

fun compactViewSwitchEnterTransition(reduceMotion: Boolean): EnterTransition =
    if (reduceMotion) {
        // Reduced motion drops the scale part entirely and keeps only a short fade.
        fadeIn(tween(80))
    } else {
        // The fade ends at 120 ms while the scale from 80% runs for 200 ms, so the switch is fully
        // opaque before it reaches full size.
        fadeIn(tween(120)) + scaleIn(tween(durationMillis = 200, easing = MotionTokens.Easings.standardEasing), 0.8f)
    }

fun compactViewSwitchExitTransition(reduceMotion: Boolean): ExitTransition =
    if (reduceMotion) {
        fadeOut(tween(80))
    } else {
        // The fade takes 80 ms and the shrink to 80% takes 120 ms, so the switch is already
        // invisible before the scale finishes.
        fadeOut(tween(80)) + scaleOut(tween(durationMillis = 120, easing = MotionTokens.Easings.standardEasing), 0.8f)
    }

/** Horizontal position of the selection indicator for [view]. */
fun compactViewSwitchIndicatorOffset(view: CompactTrackView): Dp =
    (SegmentWidth + SegmentSpacing) * view.ordinal

@Composable
fun CompactViewSwitch(
    view: CompactTrackView,
    onViewChange: (CompactTrackView) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A 50 percent corner radius gives a capsule. The shadow, clip and border all reuse this shape
    // so their outlines match.
    val shape = RoundedCornerShape(50)
    val reduceMotion = LocalReduceMotion.current
    // snap() jumps straight to the new position; the target for a view with ordinal 1 is (48 + 2)
    // * 1 = 50dp.
    val indicatorOffset by animateDpAsState(
        targetValue = compactViewSwitchIndicatorOffset(view),
        animationSpec = if (reduceMotion) snap() else tween(durationMillis = 200, easing = MotionTokens.Easings.standardEasing),
        label = "compact-view-switch-indicator",
    )
    // The shadow comes before the clip so it is drawn outside the clipped pill. The 3dp padding
    // makes the unconstrained size 3 + 48 + 2 + 48 + 3 = 104dp wide and 44 + 6 = 50dp high.
    Box(
        modifier = modifier
            .shadow(
                elevation = 24.dp,
                shape = shape,
                ambientColor = Color.Black.copy(alpha = 0.5f),
                spotColor = Color.Black.copy(alpha = 0.5f),
            )
            .clip(shape)
            .background(CompactLibraryPalette.switchContainer)
            .border(1.dp, CompactLibraryPalette.outline, shape)
            .padding(3.dp)
            .semantics { contentDescription = "View" }
            .selectableGroup()
            .testTag("compact-library-view-switch"),
    ) {
        // Sliding indicator behind the selected segment.
        Box(
            Modifier
                .offset { IntOffset(indicatorOffset.roundToPx(), 0) }
                .size(SegmentWidth, SegmentHeight)
                .clip(CircleShape)
                .background(CompactLibraryPalette.switchIndicator),
        )
        // The indicator Box is declared first, so it is drawn beneath this Row. Both start at the
        // padded origin, so an offset of 0 lines up with the first segment.
        Row(horizontalArrangement = Arrangement.spacedBy(SegmentSpacing)) {
            // The first segment must correspond to ordinal 0 for the indicator to land under it.
            CompactViewSegment(
                icon = LibraryIcons.listIcon,
                label = "List",
                selected = view == CompactTrackView.List,
                onClick = { onViewChange(CompactTrackView.List) },
                testTag = "compact-library-view-list",
            )
            CompactViewSegment(
                icon = LibraryIcons.graphIcon,
                label = "Graph",
                selected = view == CompactTrackView.Graph,
                onClick = { onViewChange(CompactTrackView.Graph) },
                testTag = "compact-library-view-graph",
            )
        }
    }
}

@Composable
private fun CompactViewSegment(
    icon: ImageVector,
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    testTag: String,
) {
    val reduceMotion = LocalReduceMotion.current
    // The tint alone marks selection on the icon; with reduced motion it changes instantly.
    val tint by animateColorAsState(
        targetValue = if (selected) CompactLibraryPalette.switchSelectedContent else CompactLibraryPalette.contentMuted,
        animationSpec = if (reduceMotion) snap() else tween(durationMillis = 200, easing = MotionTokens.Easings.standardEasing),
        label = "compact-view-switch-tint",
    )
    // The clip comes before selectable so the touch ripple stays circular. Role.RadioButton inside
    // the parent's selectableGroup exposes the pair as a radio group.
    Box(
        modifier = Modifier
            .size(SegmentWidth, SegmentHeight)
            .clip(CircleShape)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .semantics { contentDescription = label }
            .testTag(testTag),
        contentAlignment = Alignment.Center,
    ) {
        // The content description is null because the surrounding Box already sets the label in
        // its semantics.
        TangleIcon(icon, null, Modifier.size(22.dp), tint = tint)
    }
}
