/*
 * Renders a bottom tab bar for compact layouts and picks an Android-styled or iOS-styled look from
 * LocalCompactPlatform. CompactTabBar gives every tab an equal-width slot and marks a tab selected
 * when its id matches selectedId. A tap is passed on as the tab's id through onTabClick, and the
 * bar keeps no selection state of its own, so the caller must feed back a new selectedId. Both tab
 * variants take their tab role, selection and badge state description from compactTabSemantics,
 * and both show CompactTabBadge when badgeCount is positive. The Android bottom padding comes from
 * reduceNavigationInset, while the iOS branch pads by the raw navigation bar insets.
 */
package com.velnoro.app.ui.shell.compact.library

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.tokens.LocalReduceMotion
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens
import com.velnoro.player.ui.shell.compact.CompactPlatform
import com.velnoro.player.ui.shell.compact.LocalCompactPlatform
import kotlin.ranges.coerceAtLeast

/**
 * Amount that reduceNavigationInset takes off small Android bottom insets.
 */
private val navigationBarInsetOffset = 10.dp
/**
 * Measured insets at or below this value count as small and get reduced; larger ones pass through
 * unchanged.
 */
private val navigationBarThreshold = 32.dp

/**
 * Builds a column holding one row of tabs, and the platform decides the background, bottom
 * padding, row height and row padding. If two tabs share an id, both show as selected and both
 * report that same id when tapped.
 */
@Composable
internal fun CompactTabBar(
    tabs: List<CompactTabUiModel>,
    selectedId: String,
    onTabClick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Any platform value other than Android takes the iOS branches below.
    val isAndroid = LocalCompactPlatform.current == CompactPlatform.Android
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .then(
                    if (isAndroid) {
                        // The Android bar gets a solid fill and no border, while the other branch
                        // adds a one-dp top border drawn behind the content.
                        Modifier.background(LibraryColors.iconAccent)
                    } else {
                        Modifier
                            .background(LibraryColors.surfaceHover)
                            .drawBehind { drawTopBorder(this) }
                    },
                )
                .then(
                    if (isAndroid) {
                        // The Android padding uses the reduced inset, so a measured 24dp becomes
                        // 14dp and a measured 48dp stays 48dp.
                        Modifier.padding(
                            bottom = reduceNavigationInset(navigationBarHeight()).dp,
                        )
                    } else {
                        // The iOS branch pads by the full navigation bar inset with no adjustment.
                        Modifier.windowInsetsPadding(WindowInsets.navigationBars)
                    },
                )
                .selectableGroup()
                .testTag(if (isAndroid) "compact-tab-bar-android" else "compact-tab-bar-ios"),
    ) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(if (isAndroid) 64.dp else 49.dp)
                    .padding(
                        top = if (isAndroid) 8.dp else 6.dp,
                        bottom = if (isAndroid) 2.dp else 0.dp,
                    ),
            verticalAlignment = Alignment.Top,
        ) {
            // Each slot gets weight 1f, so the tabs split the row width evenly. With an empty list
            // the row has no children but still takes its fixed height.
            tabs.forEach { tab ->
                val itemModifier = Modifier.weight(1f).fillMaxHeight()
                // Selection depends only on id equality, so a selectedId that matches no tab
                // leaves every tab unselected.
                val selected = tab.id == selectedId
                if (isAndroid) {
                    CompactAndroidTab(
                        tab = tab,
                        selected = selected,
                        onClick = { onTabClick(tab.id) },
                        modifier = itemModifier,
                    )
                } else {
                    CompactIosTab(
                        tab = tab,
                        selected = selected,
                        onClick = { onTabClick(tab.id) },
                        modifier = itemModifier,
                    )
                }
            }
        }
    }
}

/**
 * Reads the bottom navigation bar inset in pixels and converts it to a bare dp number for
 * reduceNavigationInset.
 */
@Composable
private fun navigationBarHeight(): Float {
    val density = LocalDensity.current
    return with(density) { WindowInsets.navigationBars.getBottom(density).toDp().value }
}

// Insets up to the threshold are shrunk by the offset (not below zero); larger ones are kept.
internal fun reduceNavigationInset(measuredBottomDp: Float): Float =
    if (measuredBottomDp.dp <= navigationBarThreshold) {
        (measuredBottomDp.dp - navigationBarInsetOffset).coerceAtLeast(0.dp).value
    } else {
        // An inset of exactly 32dp still counts as small and becomes 22dp, while 33dp is returned
        // unchanged. An inset of 8dp would drop to minus 2dp, so it is clamped to 0.
        measuredBottomDp
    }

/**
 * Both tab variants share this modifier chain. Passing indication = null means the selectable
 * draws no press highlight, and Role.Tab together with the parent's selectableGroup exposes the
 * slots as a tab set.
 */
@Composable
private fun compactTabSemantics(
    modifier: Modifier,
    tab: CompactTabUiModel,
    selected: Boolean,
    onClick: () -> Unit,
): Modifier {
    // Remembered so that each tab keeps one interaction source across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    return modifier
        .selectable(
            selected = selected,
            interactionSource = interactionSource,
            indication = null,
            role = Role.Tab,
            onClick = onClick,
        )
        .semantics { tab.setTabStateDescription(this) }
        .testTag(tab.testTag)
}

@Composable
private fun CompactAndroidTab(
    tab: CompactTabUiModel,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Animates from 0 to 1 when the tab becomes selected and back to 0 when it loses selection.
    // With reduce motion on, snap jumps straight to the target and skips the 200ms tween.
    val indicatorProgress =
        animateFloatAsState(
            targetValue = if (selected) 1f else 0f,
            animationSpec =
                if (LocalReduceMotion.current) {
                    snap()
                } else {
                    tween(durationMillis = 200, easing = MotionTokens.Easings.emphasizedEasing)
                },
            label = "tab-indicator",
        )
    Column(
        modifier = compactTabSemantics(modifier, tab, selected, onClick),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier =
                Modifier
                    .size(width = 64.dp, height = 32.dp)
                    .drawBehind {
                        // At progress 0 nothing is drawn, so an unselected tab shows no pill once
                        // its animation has finished.
                        if (indicatorProgress.value > 0f) {
                            // The pill widens from half to full box width. At progress 0.5 on the
                            // 64dp box, the width is 0.75 × 64 = 48dp and the left offset is (64 −
                            // 48) / 2 = 8dp, which centres it. Alpha follows the same progress,
                            // and a corner radius of half the height rounds the ends.
                            val indicatorWidth = size.width * (0.5f + 0.5f * indicatorProgress.value)
                            drawRoundRect(
                                color =
                                    LibraryColors.textError.copy(
                                        alpha = indicatorProgress.value,
                                    ),
                                topLeft = Offset((size.width - indicatorWidth) / 2f, 0f),
                                size = Size(indicatorWidth, size.height),
                                cornerRadius = CornerRadius(size.height / 2f),
                            )
                        }
                    }
                    .testTag(CompactTabIndicatorKey.forTab(tab.id)),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has a null content description, so it adds no accessibility text of its
            // own.
            TangleIcon(
                imageVector = tab.icon,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint =
                    if (selected) {
                        LibraryColors.textWarning
                    } else {
                        LibraryColors.brandGray
                    },
            )
            // The badge appears only for positive counts, so zero or negative counts hide it.
            if (tab.badgeCount > 0) {
                CompactTabBadge(
                    count = tab.badgeCount,
                    modifier = Modifier.align(Alignment.TopEnd).offset(x = 2.dp, y = (-4).dp),
                )
            }
        }
        // The label is held to one line and only its weight and colour change with selection; its
        // size is fixed at 10sp on 12sp line height.
        TangleText(
            text = tab.label,
            style =
                TangleDesignSystem.typography.navLabel.copy(
                    fontSize = 10.sp,
                    lineHeight = 12.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                ),
            color = if (selected) LibraryColors.brandNeutral else LibraryColors.brandGray,
            maxLines = 1,
        )
    }
}

/**
 * Unlike the Android variant there is no animated indicator, and one colour for both icon and
 * label switches at once when selection changes.
 */
@Composable
private fun CompactIosTab(
    tab: CompactTabUiModel,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val color = if (selected) LibraryColors.textInfo else LibraryColors.brandGray
    Column(
        modifier = compactTabSemantics(modifier, tab, selected, onClick),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // This box sizes itself to the 26dp icon, so the 10dp x offset pushes the badge past the
        // icon's right edge.
        Box(contentAlignment = Alignment.TopStart) {
            TangleIcon(
                imageVector = tab.icon,
                contentDescription = null,
                modifier = Modifier.size(26.dp),
                tint = color,
            )
            if (tab.badgeCount > 0) {
                CompactTabBadge(
                    count = tab.badgeCount,
                    modifier = Modifier.align(Alignment.TopEnd).offset(x = 10.dp, y = (-4).dp),
                )
            }
        }
        TangleText(
            text = tab.label,
            style =
                TangleDesignSystem.typography.navLabel.copy(
                    fontSize = 10.sp,
                    lineHeight = 12.sp,
                    fontWeight = FontWeight.Medium,
                ),
            color = color,
            maxLines = 1,
        )
    }
}

/**
 * Strokes a 1dp line along the top edge at y 0, running from the left edge across the full drawing
 * width.
 */
private fun DrawScope.drawTopBorder(scope: DrawScope) {
    scope.drawLine(
        color = LibraryColors.surfaceDisabled,
        start = Offset.Zero,
        end = Offset(scope.size.width, 0f),
        strokeWidth = with(scope) { 1.dp.toPx() },
    )
}

/**
 * The badge is a pill at least 18dp tall and wide. RoundedCornerShape(50) makes it a circle at the
 * minimum size and a stadium once longer text widens it.
 */
@Composable
private fun CompactTabBadge(
    count: Int,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier =
            modifier
                .heightIn(min = 18.dp)
                .widthIn(min = 18.dp)
                .testTag("compact-tab-sync-badge")
                .background(LibraryColors.inkMuted, RoundedCornerShape(50))
                .padding(horizontal = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Counts above 99 are capped in the display, so 150 shows "99+" and 99 shows "99".
        TangleText(
            text = if (count > 99) "99+" else count.toString(),
            style = TangleDesignSystem.typography.labelCaps.copy(fontSize = 11.sp),
            color = LibraryColors.inkSubtle,
        )
    }
}

/**
 * Sets a state description only when the badge is positive, so a count of 3 is announced as "3 to
 * review". With no badge, this function leaves the semantics untouched.
 */
private fun CompactTabUiModel.setTabStateDescription(properties: SemanticsPropertyReceiver) {
    if (badgeCount > 0) {
        properties.stateDescription = "$badgeCount to review"
    }
}
