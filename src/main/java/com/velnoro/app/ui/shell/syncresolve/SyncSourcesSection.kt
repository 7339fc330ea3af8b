/*
 * Renders a "Sync sources" panel: a title bar with an optional sync-all button, column headers in
 * the wide layout, then one row per entry in the list. Rows that have children act as groups.
 * Tapping a group adds its name to or removes it from a saved set, and that set drives both the
 * caret rotation and an AnimatedVisibility block that reveals the child rows. Each row picks the
 * compact or the wide layout from LocalShellChrome. Row actions are spread over every source the
 * row stands for through allSources, so one tap on a group runs the callback once per child
 * source.
 */
package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.music.ui.designsystem.icons.TangleSourceIcon
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.DividerColors
import com.velnoro.p3.ui.designsystem.tokens.MotionTokens
import com.velnoro.p3.ui.designsystem.tokens.SizeTokens
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome

/**
 * Minimum width of the Source column in the wide layout; the column header and every wide row use
 * it, so the columns line up.
 */
private val wideColumnWidth = 202.dp
/**
 * Minimum width of the trailing actions column in the wide layout, shared by its empty header and
 * the action cells.
 */
private val narrowColumnWidth = 100.dp
private val rowHeight = 72.dp
/**
 * Caret size in wide rows. Group rows subtract it, plus tinyGap, from their start padding so the
 * source icon lines up with plain rows at the same inset.
 */
private val caretSize = 16.dp
private val tinyGap = 4.dp
private val compactCaretSize = 12.dp
/**
 * One duration shared by the expand, the shrink and the caret rotation, so the caret finishes
 * turning when the folder list finishes moving.
 */
private const val folderAnimationMillis = 200
/**
 * Shorter than the shrink, so the children fade out before the collapse ends.
 */
private const val fadeOutMillis = 120

/**
 * Children grow downward from the top edge and fade in over the same 200 ms. renderSyncSources
 * uses this only when reduceMotion is false.
 */
val sourceListExpandTransition: EnterTransition =
    expandVertically(
        animationSpec = tween(
            durationMillis = folderAnimationMillis,
            easing = MotionTokens.Easings.emphasized,
        ),
        expandFrom = Alignment.Top,
    ) + fadeIn(animationSpec = tween(durationMillis = folderAnimationMillis))

/**
 * Mirror of the expand: the children collapse toward the top and fade out over 120 ms while the
 * height shrinks over 200 ms.
 */
val sourceListShrinkTransition: ExitTransition =
    shrinkVertically(
        animationSpec = tween(
            durationMillis = folderAnimationMillis,
            easing = MotionTokens.Easings.emphasized,
        ),
        shrinkTowards = Alignment.Top,
    ) + fadeOut(animationSpec = tween(durationMillis = fadeOutMillis))

/**
 * Callers pass sources and kinds back through the callbacks; expansion state stays inside this
 * composable and is not reported out.
 */
@Composable
public fun renderSyncSources(
    list: List<SyncSourceTableRow>,
    onSyncAll: () -> Unit,
    syncAllLabel: String = "Sync all",
    syncAllEnabled: Boolean = true,
    isSyncing: Boolean = false,
    showSyncAllButton: Boolean = true,
    onIgnore: (Source) -> Unit = {},
    onNote: (Source) -> Unit = {},
    onRemove: (Source) -> Unit = {},
    onSelectKind: (SourceKind) -> Unit = {},
    onLink: (Source) -> Unit = {},
    reduceMotion: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Only the Compact shell chrome selects the compact layout; every other chrome value gets the
    // wide table.
    val isCompact = LocalShellChrome.current == ShellChrome.Compact
    val insetPadding = if (isCompact) TangleDesignSystem.spacing.compactTop else TangleDesignSystem.spacing.lg
    val columnWidth = if (isCompact) 120.dp else wideColumnWidth
    val headerWidth = if (isCompact) 72.dp else narrowColumnWidth

    // Compact fills the width with no minimum, wide keeps at least width700; both are capped at
    // width1024. Clip comes before background, so the fill follows the rounded corners.
    Column(
        modifier = modifier
            .then(if (isCompact) Modifier.fillMaxWidth() else Modifier)
            .widthIn(
                min = if (isCompact) 0.dp else SizeTokens.ContainerSizes.width700,
                max = SizeTokens.ContainerSizes.width1024,
            )
            .clip(RoundedCornerShape(TangleDesignSystem.radii.medium))
            .background(DesignColors.ContrastTheme.ContrastPrimary.tone3),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = insetPadding,
                    top = TangleDesignSystem.spacing.compactTop,
                    end = insetPadding,
                    bottom = TangleDesignSystem.spacing.sm,
                ),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TangleText(
                text = "Sync sources",
                style = TangleDesignSystem.typography.titleMedium,
            )
            // While isSyncing is true the button is disabled and shows loading, whatever
            // syncAllEnabled says.
            if (showSyncAllButton) {
                TangleButton(
                    text = syncAllLabel,
                    onClick = onSyncAll,
                    size = TangleButtonSize.Small,
                    appearance = TangleButtonAppearance.Filled,
                    tone = TangleButtonTone.Brand,
                    icon = AppIcons.arrowsClockwise,
                    enabled = syncAllEnabled && !isSyncing,
                    loading = isSyncing,
                )
            }
        }
        // Column headers appear only in the wide layout. Their widths (min columnWidth, weight 1,
        // min headerWidth) match the cells in renderSyncSourceRow.
        if (!isCompact) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(36.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SyncSourceTableHeader(
                    label = "Source",
                    modifier = Modifier.widthIn(min = columnWidth),
                    startPadding = insetPadding,
                )
                SyncSourceTableHeader(
                    label = "Status",
                    modifier = Modifier.weight(1f),
                )
                // The actions column has a header cell with an empty label, which keeps the header
                // row aligned with the action cells.
                SyncSourceTableHeader(
                    label = "",
                    modifier = Modifier.widthIn(min = headerWidth),
                )
            }
        }

        // Holds the names of expanded groups and survives recreation through rememberSaveable.
        // Groups are matched by name, so two groups with the same name open and close together.
        val selection = rememberSaveable { mutableStateOf(emptySet<String>()) }
        list.forEachIndexed { index, row ->
            val isLast = index == list.lastIndex
            val hasChildren = row.children.isNotEmpty()
            // Only rows with children can count as expanded. A plain row whose name is in the set
            // still renders collapsed.
            val isSelected = hasChildren && selection.value.contains(row.name)
            // The "group:" prefix keeps a group's key apart from plain rows, which are keyed by
            // source id or else by name. For example, group "Local" gets "group:Local", while a
            // plain row named "Local" with no source gets "Local".
            val groupKey = if (hasChildren) "group:${row.name}" else row.connectedSource?.id ?: row.name

            // Keying ties each row's remembered state, such as the caret animation, to that row
            // when the list reorders.
            key(groupKey) {
                // A divider is drawn under every row except the last, and under the last one too
                // when its group is open, because its children follow it. groupExpanded stays null
                // for plain rows, which tells the row there is nothing to toggle.
                renderSyncSourceRow(
                    row = row,
                    isCompact = isCompact,
                    rowInset = insetPadding,
                    columnWidth = columnWidth,
                    headerWidth = headerWidth,
                    showDivider = !isLast || isSelected,
                    reduceMotion = reduceMotion,
                    groupExpanded = if (hasChildren) isSelected else null,
                    onToggle = {
                        selection.value = if (isSelected) {
                            // A new set is assigned instead of changing the old one, so the state
                            // write triggers recomposition.
                            selection.value - row.name
                        } else {
                            selection.value + row.name
                        }
                    },
                    onIgnore = onIgnore,
                    onNote = onNote,
                    onRemove = onRemove,
                    onSelectKind = onSelectKind,
                    onLink = onLink,
                )

                // The children sit inside the same key block as their parent, so they stay
                // attached to it. With reduceMotion they appear and disappear with no transition.
                AnimatedVisibility(
                    visible = isSelected,
                    enter = if (reduceMotion) EnterTransition.None else sourceListExpandTransition,
                    exit = if (reduceMotion) ExitTransition.None else sourceListShrinkTransition,
                ) {
                    // isLast is passed so that only the final child of the final top-level row
                    // drops its divider.
                    renderAnimatedSourceRow(
                        row = row,
                        isCompact = isCompact,
                        rowInset = insetPadding,
                        columnWidth = columnWidth,
                        headerWidth = headerWidth,
                        isLast = isLast,
                        reduceMotion = reduceMotion,
                        onIgnore = onIgnore,
                        onNote = onNote,
                        onRemove = onRemove,
                        onSelectKind = onSelectKind,
                        onLink = onLink,
                    )
                }
            }
        }
    }
}

/**
 * groupExpanded is null for a plain row, and true or false for a group in that state. Child rows
 * pass showProgress false to stop continuous status motion.
 */
@Composable
private fun renderSyncSourceRow(
    row: SyncSourceTableRow,
    isCompact: Boolean,
    rowInset: Dp,
    columnWidth: Dp,
    headerWidth: Dp,
    showDivider: Boolean,
    reduceMotion: Boolean,
    groupExpanded: Boolean?,
    onToggle: () -> Unit,
    showProgress: Boolean = true,
    onIgnore: (Source) -> Unit,
    onNote: (Source) -> Unit,
    onRemove: (Source) -> Unit,
    onSelectKind: (SourceKind) -> Unit,
    onLink: ((Source) -> Unit)?,
) {
    // A link action exists only when the row is linkable and onLink is not null. Even then, it
    // does nothing if the row has no connected source.
    val linkAction: (() -> Unit)? = if (row.isLinkable && onLink != null) {
        { row.connectedSource?.let { onLink(it) } }
    } else {
        null
    }
    // Runs the callback once per source from allSources. For example, a group of three children
    // where one has no source calls onIgnore twice; a plain row with no source calls it zero
    // times.
    val ignoreAll = { allSources(row).forEach { onIgnore(it) } }
    val noteAll = { allSources(row).forEach { onNote(it) } }
    val removeAll = { allSources(row).forEach { onRemove(it) } }

    // The compact layout gets callbacks already bound to this row and returns early, so the wide
    // Row below is never composed.
    if (isCompact) {
        renderCompactSyncSourceRow(
            row = row,
            rowInset = rowInset,
            showDivider = showDivider,
            reduceMotion = reduceMotion,
            groupExpanded = groupExpanded,
            showProgress = showProgress,
            // Groups toggle their folders; plain rows open the link action, if any.
            onClick = if (groupExpanded != null) onToggle else linkAction,
            onIgnore = ignoreAll,
            onNote = noteAll,
            onRemove = removeAll,
            onSelectKind = { onSelectKind(row.kind) },
        )
        return
    }

    // Wide rows have a fixed 72dp height. Group rows make the whole row a toggle with
    // expanded-state semantics; plain rows are not clickable as a whole.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(rowHeight)
            .then(
                when {
                    groupExpanded != null -> Modifier.folderToggleModifier(
                        expanded = groupExpanded,
                        onToggle = onToggle,
                    )
                    else -> Modifier
                },
            ),
    ) {
        val nameModifier = Modifier.widthIn(min = columnWidth)
        // Start padding is rowInset minus 16dp minus 4dp. With a 24dp inset, that gives 4dp, and
        // the caret plus gap fill the remaining 20dp, so the icon lands where a plain row's icon
        // would.
        if (groupExpanded != null) {
            SyncSourceIdentityCell(
                kind = row.kind,
                label = row.name,
                modifier = nameModifier,
                showDivider = showDivider,
                startPadding = rowInset - caretSize - tinyGap,
                leadingContent = {
                    renderGroupCaret(
                        expanded = groupExpanded,
                        reduceMotion = reduceMotion,
                        size = caretSize,
                    )
                },
                leadingContentSpacing = tinyGap,
            )
        } else {
            SyncSourceIdentityCell(
                kind = row.kind,
                label = row.name,
                modifier = nameModifier,
                showDivider = showDivider,
                startPadding = rowInset,
            )
        }
        // Continuous motion follows showProgress, so child rows inside an open group show their
        // status without it.
        SyncSourceStatusCell(
            status = row.status,
            modifier = Modifier.weight(1f),
            showDivider = showDivider,
            disableAnimations = reduceMotion,
            continuousMotion = showProgress,
        )
        // Action slots are wired as resume to ignoreAll, settings to the link action, primary to
        // noteAll, retry to removeAll and connect to onSelectKind with this row's kind. The
        // settings slot stays null when no link action exists.
        SyncSourceActionsCell(
            state = row.actions,
            onResumeAction = ignoreAll,
            onSettingsAction = linkAction,
            onPrimaryAction = noteAll,
            onRetryAction = removeAll,
            onConnectAction = { onSelectKind(row.kind) },
            modifier = Modifier.widthIn(min = headerWidth),
            showDivider = showDivider,
        )
    }
}

/**
 * All callbacks arrive already bound to the row, so this function never sees a Source and can be
 * called without any list context.
 */
@Composable
fun renderCompactSyncSourceRow(
    row: SyncSourceTableRow,
    rowInset: Dp,
    showDivider: Boolean,
    reduceMotion: Boolean,
    groupExpanded: Boolean?,
    showProgress: Boolean,
    onClick: (() -> Unit)?,
    onIgnore: () -> Unit,
    onNote: () -> Unit,
    onRemove: () -> Unit,
    onSelectKind: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // Clickable comes before padding, so the padded area also responds to taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    when {
                        // Branch order matters: with no click handler nothing is clickable, even
                        // for a group. A group gets the toggle modifier with its semantics.
                        // Anything else gets a plain click.
                        onClick == null -> Modifier
                        groupExpanded != null -> Modifier.folderToggleModifier(
                            expanded = groupExpanded,
                            onToggle = onClick,
                        )
                        else -> Modifier.clickable { onClick() }
                    },
                )
                .padding(
                    start = if (groupExpanded != null) rowInset - compactCaretSize - tinyGap else rowInset,
                    top = TangleDesignSystem.spacing.inline,
                    bottom = TangleDesignSystem.spacing.inline,
                ),
            horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.inline),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Group rows put the 12dp caret and a 4dp gap before the icon. The reduced start
            // padding keeps the icon at the same position as in plain rows.
            if (groupExpanded != null) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(tinyGap),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    renderGroupCaret(expanded = groupExpanded, reduceMotion = reduceMotion, size = compactCaretSize)
                    TangleSourceIcon(kind = row.kind, modifier = Modifier.size(SizeTokens.IconSizes.size24))
                }
            } else {
                TangleSourceIcon(kind = row.kind, modifier = Modifier.size(SizeTokens.IconSizes.size24))
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.stack),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.tight),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight with fill false lets a long name shrink and ellipsize on one line
                    // without pushing a short name's row apart.
                    TangleText(
                        text = row.name,
                        modifier = Modifier.weight(1f, fill = false),
                        style = TangleDesignSystem.typography.bodyLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                SyncSourceStatusContent(
                    status = row.status,
                    disableAnimations = reduceMotion,
                    continuousMotion = showProgress,
                )
            }
            // Compact rows have no settings action and no cell divider; the link action is reached
            // by tapping the row instead.
            SyncSourceActionsCell(
                state = row.actions,
                onResumeAction = onIgnore,
                onSettingsAction = null,
                onPrimaryAction = onNote,
                onRetryAction = onRemove,
                onConnectAction = onSelectKind,
                showDivider = false,
            )
        }
        // The hairline divider starts at rowInset, so it begins under the content rather than at
        // the panel edge; child rows indent it further.
        if (showDivider) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = rowInset)
                    .height(TangleDesignSystem.strokes.hairline)
                    .background(DividerColors.line),
            )
        }
    }
}

/**
 * Renders a group's children as plain rows: no toggle, no continuous status motion, and an inset
 * one xl step deeper than the parent.
 */
@Composable
private fun renderAnimatedSourceRow(
    row: SyncSourceTableRow,
    isCompact: Boolean,
    rowInset: Dp,
    columnWidth: Dp,
    headerWidth: Dp,
    isLast: Boolean,
    reduceMotion: Boolean,
    onIgnore: (Source) -> Unit,
    onNote: (Source) -> Unit,
    onRemove: (Source) -> Unit,
    onSelectKind: (SourceKind) -> Unit,
    onLink: (Source) -> Unit,
) {
    Column {
        row.children.forEachIndexed { i, it ->
            val showDivider = !isLast || i != row.children.lastIndex
            val childInset = rowInset + TangleDesignSystem.spacing.xl

            // Children are keyed by source id, or by name when there is none, so each child keeps
            // its own state when the list changes.
            key(it.connectedSource?.id ?: it.name) {
                // Children get a link only in the compact layout, where tapping the row opens it.
                // In the wide layout onLink is null, so their settings slot stays empty.
                renderSyncSourceRow(
                    row = it,
                    isCompact = isCompact,
                    rowInset = childInset,
                    columnWidth = columnWidth,
                    headerWidth = headerWidth,
                    showDivider = showDivider,
                    reduceMotion = reduceMotion,
                    groupExpanded = null,
                    onToggle = {},
                    showProgress = false,
                    onIgnore = onIgnore,
                    onNote = onNote,
                    onRemove = onRemove,
                    onSelectKind = onSelectKind,
                    onLink = if (isCompact) onLink else null,
                )
            }
        }
    }
}

@Composable
private fun renderGroupCaret(expanded: Boolean, reduceMotion: Boolean, size: Dp) {
    // The caret turns from 0 to 90 degrees as the group opens. With reduceMotion the snap spec
    // jumps straight to the target angle.
    val rotation by
        animateFloatAsState(
            targetValue = if (expanded) 90f else 0f,
            animationSpec = if (reduceMotion) {
                snap()
            } else {
                tween(
                    durationMillis = folderAnimationMillis,
                    easing = MotionTokens.Easings.emphasized,
                )
            },
            label = "files-group-caret",
        )
    TangleIcon(
        icon = AppIcons.caretRight,
        contentDescription = null,
        modifier = Modifier
            .size(size)
            .graphicsLayer {
                // The rotation is read inside the graphicsLayer block, so each animation frame
                // only redraws the icon and does not re-lay it out.
                rotationZ = rotation
            },
        tint = DesignColors.LightTheme.LightPrimary.tone5,
    )
}

/**
 * The click label names the action a tap will perform, and the state description gives the current
 * state. mergeDescendants false leaves the children's own semantics separate.
 */
private fun Modifier.folderToggleModifier(
    expanded: Boolean,
    onToggle: () -> Unit,
): Modifier = clickable(
    onClickLabel = if (expanded) "Hide folders" else "Show folders",
    role = Role.Button,
    onClick = onToggle,
).semantics(mergeDescendants = false) {
    describeExpandedState(expanded = expanded)
}

/** The sources a row stands for: a group's folders, else its own source. */
internal fun allSources(row: SyncSourceTableRow): List<Source> =
    if (row.children.isEmpty()) listOfNotNull(row.connectedSource) else row.children.mapNotNull { it.connectedSource }

private fun SemanticsPropertyReceiver.describeExpandedState(expanded: Boolean) {
    // Screen readers hear "Expanded" or "Collapsed" along with the button role and the click label
    // from folderToggleModifier.
    stateDescription = if (expanded) "Expanded" else "Collapsed"
}
