/*
 * Builds the compact shell's page header: a fixed-height top bar (64dp on Android, 44dp on iOS)
 * and a large title that slides up and out of view as content scrolls. A shared ScrollOffsetState
 * links the pieces. The large title writes minOffset from its measured size,
 * collapsingHeaderLayout writes maxOffset and reads clampedOffset to shift and clip content, and
 * the bar reads progress to fade in its background, divider and small title. CompactCollapsingPage
 * attaches the state's nested-scroll connection to the scrolling area, so scroll events drive the
 * offset. The platform comes from LocalCompactPlatform, and the small back and action composables
 * size themselves to match it.
 */
package com.velnoro.player.ui.shell.compact

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.modifiers.pressable
import com.velnoro.p3.ui.designsystem.modifiers.tappable
import com.velnoro.p3.ui.designsystem.tokens.LocalReduceMotion
import com.velnoro.app.ui.shell.compact.library.LibraryColors
import com.velnoro.app.ui.shell.compact.library.LibraryIcons
import com.velnoro.mobile.ui.shell.host.backHandlerEnabled

import kotlin.math.roundToInt

/**
 * The default is used where no provider exists: Android when backHandlerEnabled is true, iOS
 * otherwise. Because this is a static local, changing a provided value recomposes the whole
 * subtree beneath the provider.
 */
val LocalCompactPlatform =
    staticCompositionLocalOf {
        if (backHandlerEnabled) {
            CompactPlatform.Android
        } else {
            CompactPlatform.Ios
        }
    }

/**
 * The null default means any reader must handle the case where no collapsing state has been
 * provided.
 */
internal val LocalCollapsingHeaderState =
    staticCompositionLocalOf<ScrollOffsetState?> { null }

/**
 * These heights set the fixed Row height in CompactPlatformTopBar, and CompactTopBarAction matches
 * its own height to them.
 */
internal val CompactPlatform.barHeight: Dp
    get() = if (this == CompactPlatform.Android) 64.dp else 44.dp

/**
 * remember keeps one ScrollOffsetState per call site across recompositions, and TrackReduceMotion
 * keeps its useTween flag in step with the reduce-motion setting.
 */
@Composable
internal fun rememberCompactCollapsingHeaderState(): ScrollOffsetState {
    val state = remember { ScrollOffsetState() }
    TrackReduceMotion(state)
    return state
}

/**
 * SideEffect runs after each successful composition, so useTween is written outside composition
 * and picks up the current LocalReduceMotion value every time this recomposes.
 */
@Composable
internal fun TrackReduceMotion(state: ScrollOffsetState) {
    val reduceMotion = LocalReduceMotion.current

    SideEffect {
        state.useTween = reduceMotion
    }
}

// Measures the header at full height and shifts it up by the collapsed offset.
internal fun Modifier.collapsingHeaderLayout(
    state: ScrollOffsetState,
): Modifier =
    this
        .clipToBounds()
        .layout { measurable, constraints ->
            val child =
                measurable.measure(
                    constraints.copy(
                        minHeight = 0,
                        maxHeight = Constraints.Infinity,
                    ),
                )
            // The child is measured with unbounded height, so maxOffset is the header's natural
            // height no matter how much space the parent offers. Shrinking this layout therefore
            // never feeds back into the child's measurement.
            state.maxOffset = child.height.toFloat()
            // Example: child height 120px and clampedOffset 30.4 give offset 30. The layout
            // reports height 90, and the child is placed at y = -30, so clipToBounds hides its top
            // 30px. The coerceIn keeps the reported height between 0 and the child height even if
            // clampedOffset falls outside that range.
            val offset = state.clampedOffset.roundToInt().coerceIn(0, child.height)
            layout(child.width, (child.height - offset)) {
                child.placeRelative(0, -offset)
            }
        }

/**
 * The large title is wrapped in collapsingHeaderLayout, so it slides up under the bar as the
 * state's offset grows, while the bar fades in its small title from the same state.
 */
@Composable
internal fun CompactCollapsingPageHeader(
    state: ScrollOffsetState,
    title: String,
    subtitle: String?,
    backTitle: String?,
    onBack: () -> Unit,
) {
    // The bar is emitted before the large-title column, so in a column parent it sits above the
    // collapsing part and stays at full height.
    CompactPlatformTopBar(
        title = title,
        backTitle = backTitle,
        onBack = onBack,
        state = state,
    )
    Column(
        modifier = Modifier.fillMaxWidth().collapsingHeaderLayout(state),
    ) {
        CompactPlatformLargeTitle(
            title = title,
            subtitle = subtitle,
            state = state,
        )
    }
}

/**
 * Lays out three parts: the header, a content column that collapses with the same state, and an
 * overlay box that takes all the height left over. Only the overlay box carries the nested-scroll
 * connection, so only scrolls from its descendants reach the state.
 */
@Composable
internal fun CompactCollapsingPage(
    state: ScrollOffsetState,
    header: @Composable () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
    modifier: Modifier = Modifier,
    overlay: @Composable BoxScope.() -> Unit,
) {
    Column(modifier = modifier) {
        header()
        Column(
            modifier = Modifier.fillMaxWidth().collapsingHeaderLayout(state),
            content = content,
        )
        // weight(1f) measures this box last and gives it the remaining height. This means the
        // space it gets grows as the content column above shrinks.
        Box(
            modifier = Modifier.weight(1f).fillMaxWidth().nestedScroll(state.connection),
            content = overlay,
        )
    }
}

@Composable
internal fun CompactPlatformTopBar(
    title: String,
    backTitle: String?,
    onBack: () -> Unit,
    state: ScrollOffsetState?,
    modifier: Modifier = Modifier,
    onTitleClick: (() -> Unit)? = null,
    titleDescription: String? = null,
    insets: WindowInsets =
        WindowInsets.statusBars.union(
            WindowInsets.displayCutout,
        ),
    backTestTag: String = "compact-library-back",
    trailingActions: @Composable RowScope.() -> Unit = {},
) {
    val platform = LocalCompactPlatform.current
    // derivedStateOf makes readers recompose only when progress crosses zero, not on every scroll
    // frame. Both values are keyed on state, so a new state object gets fresh instances.
    val hasCollapseOffset by
        remember(state) {
            derivedStateOf { (state?.progress ?: 0f) > 0f }
        }
    // This lambda is read only inside drawBehind and graphicsLayer, so per-frame progress changes
    // cause a redraw but no recomposition.
    val collapseOffset = remember(state) { { state?.progress ?: 0f } }
    val density = LocalDensity.current

    // Android uses a back arrow, a start-aligned title and trailing actions that size to their
    // content. iOS splits the bar into three equal-weight slots.
    when (platform) {
        CompactPlatform.Android -> {
            Row(
                modifier =
                    modifier
                        .fillMaxWidth()
                        .height(platform.barHeight)
                        .drawBehind {
                            // At progress 0 nothing is drawn, so the bar is transparent over the
                            // large title.
                            val progress = collapseOffset()
                            if (progress > 0f) {
                                // Extends the bar fill up behind the status bar.
                                val statusBarTop = insets.getTop(density).toFloat()
                                drawRect(
                                    color =
                                        LibraryColors.fillHover.copy(alpha = progress),
                                    topLeft = Offset(0f, -statusBarTop),
                                    size = androidx.compose.ui.geometry.Size(size.width, size.height + statusBarTop),
                                )
                            }
                        }.padding(horizontal = 4.dp)
                        .testTag("compact-top-bar"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The arrow appears whenever backTitle is non-null, although Android never shows
                // the backTitle text itself. Without the arrow, the title gets 12dp of start
                // padding instead of 4dp.
                if (backTitle != null) {
                    CompactBackArrow(onBack = onBack, backTestTag = backTestTag)
                }
                Box(
                    modifier = Modifier.weight(1f).padding(start = if (backTitle != null) 4.dp else 12.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The small title is composed only once collapsing has started, and its alpha
                    // then tracks progress frame by frame.
                    if (hasCollapseOffset) {
                        CompactBarTitle(
                            title = title,
                            style = TangleDesignSystem.typography.titleLarge.copy(fontSize = 22.sp, fontWeight = FontWeight.Medium, lineHeight = 28.sp),
                            textAlign = TextAlign.Start,
                            progress = collapseOffset,
                            onClick = onTitleClick,
                            description = titleDescription,
                        )
                    }
                }
                // Trailing actions take only their intrinsic width, after the weighted title box
                // has claimed the rest of the bar.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) { trailingActions() }
            }
        }
        CompactPlatform.Ios -> {
            Row(
                modifier =
                    modifier
                        .fillMaxWidth()
                        .height(platform.barHeight)
                        .drawBehind {
                            val progress = collapseOffset()
                            if (progress > 0f) {
                                // Extends the bar fill up behind the status bar.
                                val statusBarTop = insets.getTop(density).toFloat()
                                // Unlike Android, this multiplies the color's own alpha. Example:
                                // a base alpha of 0.9 at progress 0.5 gives 0.45.
                                drawRect(
                                    color =
                                        LibraryColors.barBackground.copy(
                                            alpha = LibraryColors.barBackground.alpha * progress,
                                        ),
                                    topLeft = Offset(0f, -statusBarTop),
                                    size =
                                        androidx.compose.ui.geometry.Size(
                                            size.width,
                                            size.height + statusBarTop,
                                        ),
                                )
                                // A 1dp hairline is drawn along the bottom edge of the bar and
                                // fades in with the same progress scaling as the background.
                                val dividerHeight = 1.dp.toPx()
                                drawRect(
                                    color =
                                        LibraryColors.fillPressed.copy(
                                            alpha = LibraryColors.fillPressed.alpha * progress,
                                        ),
                                    topLeft = Offset(0f, size.height - dividerHeight),
                                    size =
                                        androidx.compose.ui.geometry.Size(
                                            size.width,
                                            dividerHeight,
                                        ),
                                )
                            }
                        }.padding(horizontal = 8.dp)
                        .testTag("compact-top-bar"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Three weight(1f) slots split the width equally, so the title stays centered
                // whatever the widths of the back link and actions. Each slot is limited to a
                // third of the bar, and a long title ellipsizes within it.
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    if (backTitle != null) {
                        CompactIosBackLink(backTitle = backTitle, onBack = onBack, backTestTag = backTestTag)
                    }
                }
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.Center,
                ) {
                    if (hasCollapseOffset) {
                        CompactBarTitle(
                            title = title,
                            style = TangleDesignSystem.typography.headline.copy(fontSize = 17.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp),
                            textAlign = TextAlign.Center,
                            progress = collapseOffset,
                            onClick = onTitleClick,
                            description = titleDescription,
                        )
                    }
                }
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) { trailingActions() }
            }
        }
    }
}

/**
 * Shows the big page title with an optional subtitle and meta line, and reports its own height to
 * the collapsing state. onSizeChanged comes before padding, so the reported minOffset includes the
 * padding. On Android the block fades as progress rises (progress 0.25 gives alpha 0.75). On iOS
 * it keeps full alpha and relies on being shifted and clipped.
 */
@Composable
internal fun CompactPlatformLargeTitle(
    title: String,
    subtitle: String?,
    state: ScrollOffsetState?,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    description: String? = null,
    titleTestTag: String? = null,
    strikethrough: Boolean = false,
    meta: String? = null,
) {
    val isAndroid = LocalCompactPlatform.current == CompactPlatform.Android
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .onSizeChanged { size ->
                    state?.minOffset = size.height.toFloat()
                }.graphicsLayer {
                    // The alpha is read inside graphicsLayer, so progress changes update it at the
                    // layer level without recomposing.
                    if (isAndroid && state != null) {
                        alpha = 1f - state.progress
                    }
                }.padding(
                    start = 16.dp,
                    end = 16.dp,
                    bottom = if (isAndroid) 12.dp else 8.dp,
                ),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        val titleStyle =
            if (isAndroid) {
                TangleDesignSystem.typography.titleLarge.copy(
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 36.sp,
                )
            } else {
                TangleDesignSystem.typography.titleLarge.copy(
                    fontSize = 34.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 41.sp,
                )
            }
        // mergeDescendants makes a screen reader treat the title as a single button, labelled with
        // description or, if that is null, the title.
        val clickModifier =
            if (onClick != null) {
                Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .pressable(role = Role.Button, onClick = onClick)
                    .semantics(mergeDescendants = true) {
                        contentDescription = description ?: title
                    }
            } else {
                Modifier
            }
        // The test tag is applied whether or not the title is clickable, so tests can find it in
        // both cases.
        Box(
            modifier =
                clickModifier.then(
                    if (titleTestTag != null) {
                        Modifier.testTag(titleTestTag)
                    } else {
                        Modifier
                    },
                ),
        ) {
            // Heading semantics let accessibility services navigate by heading. Strikethrough
            // switches both the decoration and the color to the disabled one.
            TangleText(
                text = title,
                modifier = Modifier.semantics { heading() },
                style =
                    if (strikethrough) {
                        titleStyle.copy(textDecoration = TextDecoration.LineThrough)
                    } else {
                        titleStyle
                    },
                color =
                    if (strikethrough) {
                        LibraryColors.fillDisabled
                    } else {
                        LibraryColors.brandNeutral
                    },
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // With meta "3 items" and subtitle "Album" the text is "Album · 3 items", with only the
        // meta span muted. Meta alone gives just the muted meta, subtitle alone gives plain text,
        // and neither gives null, so no subtitle row is composed.
        val subtitleText =
            if (meta != null) {
                buildAnnotatedString {
                    if (subtitle != null) {
                        append(subtitle)
                        append(" \u00b7 ")
                    }
                    withStyle(
                        style =
                            SpanStyle(
                                color = LibraryColors.inkMuted,
                            ),
                    ) {
                        append(meta)
                    }
                }
            } else if (subtitle != null) {
                AnnotatedString(subtitle)
            } else {
                null
            }
        if (subtitleText != null) {
            // The row's base color applies to the subtitle part, while the meta span overrides it
            // with inkMuted.
            TangleText(
                text = subtitleText,
                style = TangleDesignSystem.typography.body.copy(fontSize = 14.sp, lineHeight = 20.sp),
                color = LibraryColors.fillDisabled,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
internal fun CompactBackArrow(
    onBack: () -> Unit,
    backTestTag: String,
) {
    // A 48dp circular touch target. The icon's contentDescription is null because the enclosing
    // box already announces "Back".
    Box(
        modifier =
            Modifier.size(48.dp)
                .clip(CircleShape)
                .tappable(onClick = onBack)
                .semantics { contentDescription = "Back" }
                .testTag(backTestTag),
        contentAlignment = Alignment.Center,
    ) {
        TangleIcon(
            imageVector = LibraryIcons.arrowBackIcon,
            contentDescription = null,
            tint = LibraryColors.brandNeutral,
            modifier = Modifier.size(24.dp),
        )
    }
}

/**
 * Shows a chevron followed by the previous page's title. The 44dp minimum height matches the iOS
 * bar, and the announced label becomes "Back to" plus that title.
 */
@Composable
private fun CompactIosBackLink(
    backTitle: String,
    onBack: () -> Unit,
    backTestTag: String,
) {
    Row(
        modifier =
            Modifier.heightIn(min = 44.dp)
                .clip(RoundedCornerShape(TangleDesignSystem.radii.small))
                .pressable(role = Role.Button, onClick = onBack)
                .padding(start = 2.dp, end = 8.dp)
                .semantics {
                    contentDescription = "Back to $backTitle"
                }.testTag(backTestTag),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        TangleIcon(
            imageVector = LibraryIcons.chevronBackIcon,
            contentDescription = null,
            tint = LibraryColors.fillSelected,
            modifier = Modifier.size(28.dp),
        )
        TangleText(
            text = backTitle,
            style = TangleDesignSystem.typography.body.copy(fontSize = 17.sp, lineHeight = 22.sp),
            color = LibraryColors.fillSelected,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * A text button for the bar's trailing slot. The accessibility description defaults to the visible
 * title.
 */
@Composable
internal fun CompactTopBarTextAction(
    title: String,
    onClick: () -> Unit,
    testTag: String,
    modifier: Modifier = Modifier,
    description: String = title,
) {
    Box(
        modifier =
            modifier
                .heightIn(min = 44.dp)
                .clip(RoundedCornerShape(TangleDesignSystem.radii.small))
                .pressable(role = Role.Button, onClick = onClick)
                .padding(horizontal = 8.dp)
                .semantics {
                    contentDescription = description
                }.testTag(testTag),
        contentAlignment = Alignment.Center,
    ) {
        TangleText(
            title,
            style = TangleDesignSystem.typography.body.copy(fontSize = 17.sp, lineHeight = 22.sp),
            color = LibraryColors.fillSelected,
            maxLines = 1,
        )
    }
}

/**
 * Icon button whose height matches the platform's bar (48dp on Android, 44dp on iOS), so it fits
 * in the trailing row without stretching the bar.
 */
@Composable
internal fun CompactTopBarAction(
    icon: ImageVector,
    description: String,
    onClick: () -> Unit,
    testTag: String,
    modifier: Modifier = Modifier,
) {
    val platform = LocalCompactPlatform.current
    Box(
        modifier =
            modifier
                .size(width = 48.dp, height = if (platform == CompactPlatform.Android) 48.dp else 44.dp)
                .clip(CircleShape)
                .tappable(onClick = onClick)
                .semantics { contentDescription = description }
                .testTag(testTag),
        contentAlignment = Alignment.Center,
    ) {
        TangleIcon(
            imageVector = icon,
            contentDescription = null,
            tint = LibraryColors.actionTint,
            modifier = Modifier.size(24.dp),
        )
    }
}

/**
 * The collapsed title shown inside the bar. progress is read only in graphicsLayer, so fading
 * needs no recomposition. Click handling and its semantics are added only when onClick is
 * non-null, and the test tag is applied in both cases.
 */
@Composable
private fun CompactBarTitle(
    title: String,
    style: TextStyle,
    textAlign: TextAlign,
    progress: () -> Float,
    onClick: (() -> Unit)?,
    description: String?,
) {
    TangleText(
        text = title,
        style = style.copy(textAlign = textAlign),
        color = LibraryColors.brandNeutral,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier =
            Modifier
                .graphicsLayer { alpha = progress() }
                .then(
                    if (onClick == null) {
                        Modifier
                    } else {
                        Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .pressable(role = Role.Button, onClick = onClick)
                            .semantics {
                                contentDescription = description ?: title
                            }
                    },
                ).testTag("compact-top-bar-title"),
    )
}
