/*
 * Renders the compact explore context bar and its options sheet, and turns every tap into an
 * ExploreAction sent through one callback. CompactContextBarSurface lays out the title row (or a
 * caller's leading slot), a meta row with an optional Sync button, and an animated changes card.
 * It owns a single remembered Boolean that the title row's sort button sets; while it is true, a
 * CompactSheetScaffold shows renderScopeOptionsSheet. Sheet rows that lead elsewhere clear that
 * Boolean before they emit their action, while store demo, sort option and sort direction choices
 * emit without closing the sheet. The changes card keeps its last content in a holder so it still
 * has text while animating out.
 */
package com.velnoro.app.ui.shell.compact.explore

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.CompositionLocalProvider
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome
import androidx.compose.runtime.mutableStateOf
import androidx.compose.foundation.layout.Column
import com.velnoro.player.ui.shell.compact.CompactSheetScaffold
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleIcon
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.music.ui.designsystem.icons.TangleIconSize
import com.velnoro.p3.ui.designsystem.modifiers.compactHitArea
import com.velnoro.p3.ui.designsystem.modifiers.tangleClickable
import com.velnoro.p3.ui.designsystem.modifiers.tangleIconClickable
import com.velnoro.p3.ui.designsystem.tokens.LocalReducedMotion
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.TextColors
import com.velnoro.app.ui.shell.compact.library.LibraryIcons
import com.velnoro.p3.ui.designsystem.tokens.enterTransition
import com.velnoro.p3.ui.designsystem.tokens.exitTransition
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedListBadge
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.sp
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonSize
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.tokens.DesignColors.DarkTheme.DarkPrimary
import com.velnoro.p3.ui.designsystem.tokens.DesignColors.LightTheme.LightPrimary
import com.velnoro.app.ui.shell.compact.library.LibraryColors.blackSwatch
import com.velnoro.app.ui.shell.compact.library.LibraryColors.iconMuted
import com.velnoro.app.ui.shell.compact.library.LibraryColors.whiteSwatch
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import com.velnoro.ui.shell.compact.select.CompactSelectAction
import com.velnoro.ui.shell.compact.select.CompactSelectRowUiModel
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedListActionRowUiModel
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedListRowKind
import com.velnoro.app.ui.shell.sidebar.SidebarController
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import com.velnoro.p3.ui.designsystem.components.TangleSegmentedControl
import com.velnoro.p3.ui.designsystem.tokens.SpacingScale
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedListActionRow
import com.velnoro.tangle.ui.shell.compact.sharedplaylist.SharedListActionsUiModel
import androidx.compose.foundation.clickable
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.velnoro.p3.ui.designsystem.components.TangleRadio
import com.velnoro.player.ui.shell.compact.CompactSheetHeight
import androidx.compose.ui.layout.layout
import com.velnoro.p3.ui.designsystem.AppDesignSystem
import com.velnoro.p3.ui.designsystem.components.AppRadio
import com.velnoro.p3.ui.designsystem.components.AppText
import com.velnoro.p3.ui.designsystem.modifiers.appClickable
import com.velnoro.ui.shell.compact.select.CompactListDetails
import com.velnoro.ui.shell.compact.select.CompactListInspectorAction
import com.velnoro.ui.shell.compact.select.CompactListInspectorSheet
import com.velnoro.ui.shell.compact.select.CompactListInspectorState
import kotlin.math.roundToInt


/**
 * The compact explore context bar: the title row with its sort button (or [leadingSlot]), the status line
 * with Sync, the changes card, then [trailingSlot] and [footerSlot]. The sort button opens the scope's
 * options sheet (select, details, the shared list's rows, the store demo, the sort); every choice leaves
 * through [onAction].
 */
@Composable
internal fun CompactContextBarSurface(
    uiModel: CompactContextBarUiModel,
    onAction: (ExploreAction) -> Unit,
    leadingSlot: (@Composable () -> Unit)?,
    modifier: Modifier = Modifier,
    trailingSlot: @Composable () -> Unit = {},
    footerSlot: @Composable () -> Unit = {},
) {
    // Whether the options sheet is open. The title row's sort button sets it to true, and both the
    // sheet's close callback and its navigating rows set it back to false. Plain remember keeps it
    // across recompositions but not across a configuration change, so the sheet starts closed
    // after a rotation.
    val sortMenu = remember { mutableStateOf(false) }
    Column(modifier.fillMaxWidth().testTag("compact-context-bar"), verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space8)) {
        // The last argument is always leadingSlot != null here, so a non-null leadingSlot replaces
        // the title row. Without one, the sort button inside the title row writes straight into
        // sortMenu.
        CompactContextBarSurfaceContent(leadingSlot, uiModel, onAction, sortMenu, leadingSlot != null)
        // The changes summary reaches the meta row only when hasPendingChanges is false; while
        // changes are pending, the changes card shows that text instead, so it never appears
        // twice. The Sync button is offered only when syncing is allowed and not already running.
        CompactContextBarMetaRow(
            uiModel.metadataLine,
            uiModel.changesSummary.takeUnless { uiModel.hasPendingChanges },
            uiModel.canSync && !uiModel.isSyncInProgress,
            uiModel.syncActionLabel,
        ) { emitSyncAll(onAction) }
        // No sourceLabel is passed here, so describeChanges returns the summary unchanged on this
        // path.
        CompactChangesCardSlot(uiModel, onAction)
        trailingSlot()
        footerSlot()
    }
    // The sheet is emitted after the Column rather than inside it, so it is not one of the bar's
    // spaced children. Its onClose and every navigating row reset the same sortMenu flag.
    if (getFlag(sortMenu)) {
        CompactSheetScaffold(onClose = { hideSortMenu(sortMenu) }, modifier = Modifier.testTag("compact-context-bar-sort-sheet")) {
            // The callbacks are passed in the parameter order of renderScopeOptionsSheet: the
            // Select tracks row exists only when canSelectTracks is true; the hide lambda is the
            // onPrimaryAction that navigating rows run first; Show details is always supplied.
            // Store demo choices are mapped to their id before becoming StoreDemoSelected, and
            // sort choices become SortOptionSelected or SortDirectionSelected.
            renderScopeOptionsSheet(
                TangleDesignSystem.spacing, uiModel.title, uiModel.titleSuffix, uiModel.sharedList?.actions,
                uiModel.storeDemo, uiModel.sortOptions,
                if (uiModel.canSelectTracks) { { emitPrimaryEvent(onAction) } } else null,
                { hideSortMenu(sortMenu) },
                { emitSecondaryEvent(onAction) },
                { kind -> emitSharingKind(onAction, kind) },
                { emitStoreDemoReset(onAction) },
                { option -> emitResult({ id -> emitSearchQuery(onAction, id) }, option) },
                { ascending -> emitToggle(onAction, ascending) },
                { option -> emitPlaylistSelected(onAction, option) },
            )
        }
    }
}

/**
 * Chooses what the changes card shows and animates it in and out. A non-null progressLabel wins
 * and shows a spinning card. Otherwise, pending changes with a summary show a tappable card whose
 * text passes through describeChanges with sourceLabel. In every other case the card hides. For
 * example, with progressLabel null, hasPendingChanges true and summary "3 changes", the card reads
 * "3 changes", or "3 changes from X" when sourceLabel is X.
 */
@Composable
internal fun CompactChangesCardSlot(
    uiModel: CompactContextBarUiModel,
    onEvent: (ExploreAction) -> Unit,
    modifier: Modifier = Modifier,
    sourceLabel: String? = null,
) {
    val content = uiModel.progressLabel?.let { ChangesCardContent(it, true) }
        ?: if (uiModel.hasPendingChanges && uiModel.changesSummary != null) {
            ChangesCardContent(describeChanges(uiModel.changesSummary, sourceLabel), false)
        } else {
            null
        }
    // Holds on to the last non-null content.
    val holder = remember { LibraryActionHolder() }
    // The holder is written during composition each time there is content. When content turns
    // null, the exit animation can still draw the last text instead of an empty card.
    if (content != null) {
        holder.action = content
    }
    AnimatedVisibility(
        visible = content != null,
        enter = enterTransition(LocalReducedMotion.current),
        exit = exitTransition(LocalReducedMotion.current),
    ) {
        // The AnimatedVisibility scope is passed along, but the card itself draws from content and
        // falls back to the holder.
        CompactChangesCardSlotContent(content, holder, modifier, onEvent, this)
    }
}

/**
 * Title, optional subtitle suffix and shared badge on the left, with the 24 dp sort button pinned
 * at the end. Tapping the title calls onTitleClick, and tapping the icon calls onSortClick.
 */
@Composable
private fun CompactContextBarTitleRow(
    title: String,
    titleSuffix: String?,
    showSharedBadge: Boolean,
    onTitleClick: () -> Unit,
    onSortClick: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 takes all the width the sort button leaves, so the button is never pushed off
        // screen by a long title.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f, false) lets this clickable group shrink to its content instead of filling
            // the row, so the shared badge sits right after the title rather than at the far edge.
            Row(
                modifier = Modifier
                    .weight(1f, false)
                    .tangleClickable(label = "Show details", onClick = onTitleClick)
                    .testTag("compact-context-bar-title"),
                horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.small),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The title also has weight(1f, false), so the suffix is measured first at full
                // width and only the title is ellipsized when space runs short.
                TangleText(
                    text = title,
                    modifier = Modifier.weight(1f, false),
                    style = TangleDesignSystem.typography.titleSmall,
                    color = TextColors.textStrong,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The suffix has no overflow setting, so it is never shortened with an ellipsis; a
                // long suffix takes width from the title.
                if (titleSuffix != null) {
                    TangleText(
                        text = titleSuffix,
                        style = TangleDesignSystem.typography.titleSmall,
                        color = TextColors.textSubtle,
                        maxLines = 1,
                    )
                }
            }
            // Passed as true when the model has a sharedList.
            if (showSharedBadge) {
                SharedListBadge()
            }
        }
        Box(
            modifier = Modifier
                .size(24.dp)
                .tangleIconClickable(onClick = onSortClick)
                .compactHitArea()
                .testTag("compact-context-bar-sort-options"),
            contentAlignment = Alignment.Center,
        ) {
            TangleIcon(
                LibraryIcons.sortIcon,
                "Sort and options",
                size = TangleIconSize.Icon24,
                tint = DesignColors.Icon.Neutral.secondary,
            )
        }
    }
}

/**
 * Minimum height of the meta row, so it keeps the same height whether or not the Sync button is
 * present.
 */
private val IconSlot = 28.dp
/**
 * Minimum height of the changes card.
 */
private val ChangesRowHeight = 32.dp

/**
 * Joins the two labels into one ellipsized line and, when allowed, adds a Sync button after it.
 * For example, "12,520 tracks" and "3 changes" give "12,520 tracks · 3 changes". A single non-null
 * label is shown alone, with no separator.
 */
@Composable
fun CompactContextBarMetaRow(
    projectLabel: String?,
    systemLabel: String?,
    showsSyncButton: Boolean,
    actionLabel: String,
    onClick: () -> Unit,
) {
    // Nothing to show without either label.
    if (projectLabel == null && systemLabel == null) return
    // listOfNotNull drops the missing label, so the separator appears only when both are present.
    val contextParts = listOfNotNull(projectLabel, systemLabel)
    val label = contextParts.joinToString(" · ")
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = IconSlot)
            .testTag("compact-context-bar-meta-row"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space6),
    ) {
        // weight(1f, fill = false) lets the text shrink and ellipsize to make room for the button
        // without stretching when short.
        TangleText(
            text = label,
            style = TangleDesignSystem.typography.labelStyle(),
            color = DarkPrimary.tone6,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false),
        )
        // The button needs both conditions: a systemLabel (from the caller, the changes summary)
        // and the caller's permission flag. The meta row never shows Sync without that label.
        if (systemLabel != null && showsSyncButton) {
            CompactContextBarSyncButton(label = actionLabel, onClick = onClick)
        }
    }
}

/**
 * Spins an arrows icon forever at one full turn per 1000 ms, with linear easing so there is no
 * pause at the wrap from 360 back to 0.
 */
@Composable
private fun CompactTurningSyncIcon(color: Color) {
    val transition = rememberInfiniteTransition(label = "compact-sync-turn")
    val rotation by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(animation = tween(durationMillis = 1_000, easing = LinearEasing)),
        label = "compact-sync-rotation",
    )
    // The rotation is read inside the graphicsLayer block, so each frame only updates the layer
    // transform instead of recomposing the icon.
    TangleIcon(
        vector = AppIcons.arrowsClockwise,
        modifier = Modifier.graphicsLayer { rotationZ = rotation },
        size = TangleIconSize.Icon16,
        tint = color,
        contentDescription = null,
    )
}

/**
 * Extra-small ghost button in the brand tone, with the sync icon leading and the label kept to one
 * line.
 */
@Composable
private fun CompactContextBarSyncButton(label: String, onClick: () -> Unit) {
    TangleButton(
        text = label,
        onClick = onClick,
        modifier = Modifier.compactHitArea().testTag("compact-context-bar-sync-all"),
        size = TangleButtonSize.ExtraSmall,
        appearance = TangleButtonAppearance.Ghost,
        tone = TangleButtonTone.Brand,
        leadingIcon = AppIcons.arrowsClockwise,
        trailingIcon = null,
        maxLines = 1,
    )
}

/**
 * Rounded card with two looks. While spinning, it shows the rotating sync icon, has no chevron and
 * ignores taps. Otherwise, it shows a small dot and a trailing chevron, and tapping it as a
 * "Review" button calls onClick.
 */
@Composable
private fun CompactContextBarChangesCard(label: String, spinning: Boolean, onClick: () -> Unit) {
    val spacing = TangleDesignSystem.spacing
    val shape = RoundedCornerShape(TangleDesignSystem.radii.card)
    // Clip comes before background, border and clickable, so the fill, the outline and the press
    // feedback all follow the rounded card shape.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(blackSwatch)
            .border(width = 1.dp, color = whiteSwatch, shape = shape)
            // Clickable only while not syncing.
            .then(if (spinning) Modifier else Modifier.tangleClickable(role = Role.Button, label = "Review", onClick = onClick))
            .heightIn(min = ChangesRowHeight)
            .padding(horizontal = spacing.space12)
            .testTag("compact-context-bar-changes-row"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(spacing.space8),
    ) {
        if (spinning) {
            CompactTurningSyncIcon(color = LightPrimary.tone1)
        } else {
            // RoundedCornerShape(50) is a 50 percent corner, which turns the 8 dp box into a
            // circle.
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(RoundedCornerShape(50))
                    .background(iconMuted),
            )
        }
        // weight(1f) fills the space between the leading mark and the chevron, so a long label
        // ellipsizes instead of pushing the chevron out.
        TangleText(
            text = label,
            style = TangleDesignSystem.typography.labelStyle().copy(lineHeight = 20.sp),
            color = DarkPrimary.tone1,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        if (!spinning) {
            TangleIcon(
                vector = AppIcons.caretRight,
                size = TangleIconSize.Icon16,
                tint = LightPrimary.tone1,
                contentDescription = null,
            )
        }
    }
}

// Helpers for the compact explore context bar's surface.
// They set UI state flags, forward user events, and compose the context bar
// and changes card slots.
private fun setSelectedOption(state: MutableState<CompactSelectRowUiModel?>, value: CompactSelectRowUiModel?) {
    state.value = value
}

private fun getAnimatedFloat(state: State<Float>): Float = state.value

private fun showContextBar(state: MutableState<Boolean>) {
    setToggle(state, true)
}

private fun showSortMenu(state: MutableState<Boolean>) {
    setFlag(state, true)
}

/**
 * Used by the Select tracks row of the sheet.
 */
private fun emitPrimaryEvent(onEvent: (ExploreAction) -> Unit) {
    onEvent(ExploreAction.SelectTracks)
}

/**
 * Used by the Show details row of the sheet.
 */
private fun emitSecondaryEvent(onEvent: (ExploreAction) -> Unit) {
    onEvent(ExploreAction.ShowDetails)
}

private fun showChangesCard(state: MutableState<Boolean>) {
    setFlag(state, true)
}

/**
 * Shows the caller's leading content when both showView is true and the slot is non-null.
 * Otherwise it builds the default title row from the model, with the shared badge shown when
 * sharedList is non-null. The title tap emits ShowDetails directly. The sort tap sets the passed
 * flag to true, which is the sheet-open state held by CompactContextBarSurface.
 */
@Composable
private fun CompactContextBarSurfaceContent(
    contextBarLeading: (@Composable () -> Unit)?,
    model: CompactContextBarUiModel,
    onEvent: (ExploreAction) -> Unit,
    showChanges: MutableState<Boolean>,
    showView: Boolean,
) {
    if (showView && contextBarLeading != null) {
        contextBarLeading()
    } else {
        val primary = model.title
        val secondary = model.titleSuffix
        val nextAll = model.sharedList != null
        CompactContextBarTitleRow(
            primary,
            secondary,
            nextAll,
            { onEvent(ExploreAction.ShowDetails) },
            { setFlag(showChanges, true) },
        )
    }
}

private fun emitSharingRowClick(onEvent: (ExploreAction) -> Unit) {
    onEvent(ExploreAction.SharedListRow(SharedListRowKind.Sharing))
}

/**
 * Wired to the meta row's Sync button.
 */
private fun emitSyncAll(onEvent: (ExploreAction) -> Unit) {
    onEvent(ExploreAction.SyncAll)
}

private fun clearSortMenu(state: MutableState<CompactSelectRowUiModel?>) {
    setSelectedOption(state, null)
}

private fun onSortItemClicked(
    contextBar: ContextBarState?,
    selected: CompactSelectRowUiModel,
    sortMenuSelected: MutableState<CompactSelectRowUiModel?>,
    onSelect: String,
) {
    setSelectedOption(sortMenuSelected, null)
    contextBar?.onSelect?.invoke(CompactSelectAction.RenameList(selected.itemId, onSelect))
}

private fun applySearchText(searchText: String?, sidebarController: SidebarController?) {
    sidebarController?.toggle(searchText ?: return)
}

private fun setSelectedOptionState(selected: CompactSelectRowUiModel?, sortMenuSelected: MutableState<CompactSelectRowUiModel?>) {
    setSelectedOption(sortMenuSelected, selected)
}

private fun hideContextBar(state: MutableState<Boolean>) {
    setToggle(state, false)
}

/**
 * The onPrimaryAction of the options sheet and its onClose; setting the flag to false removes the
 * sheet on the next composition.
 */
private fun hideSortMenu(state: MutableState<Boolean>) {
    setFlag(state, false)
}

/**
 * Sends only the option's id, not the whole option.
 */
private fun emitPlaylistSelected(onEvent: (ExploreAction) -> Unit, selected: CompactSortOptionUiModel) {
    onEvent(ExploreAction.SortOptionSelected(selected.id))
}

/**
 * true means ascending, matching the segment values used by the sort direction control.
 */
private fun emitToggle(onEvent: (ExploreAction) -> Unit, nextAsc: Boolean) {
    onEvent(ExploreAction.SortDirectionSelected(nextAsc))
}

private fun emitFirstAction(onEvent: (ExploreAction) -> Unit) {
    onEvent(ExploreAction.SelectTracks)
}

private fun emitThirdAction(onEvent: (ExploreAction) -> Unit) {
    onEvent(ExploreAction.ShowDetails)
}

/**
 * Each shared list row emits its own kind, after runAndEmit has closed the sheet.
 */
private fun emitSharingKind(onEvent: (ExploreAction) -> Unit, kind: SharedListRowKind) {
    onEvent(ExploreAction.SharedListRow(kind))
}

/**
 * Receives a store demo option's id and emits it as StoreDemoSelected.
 */
private fun emitSearchQuery(onEvent: (ExploreAction) -> Unit, query: String) {
    onEvent(ExploreAction.StoreDemoSelected(query))
}

private fun emitStoreDemoReset(onEvent: (ExploreAction) -> Unit) {
    onEvent(ExploreAction.StoreDemoReset)
}

private fun emitReviewChanges(onEvent: (ExploreAction) -> Unit) {
    onEvent(ExploreAction.ReviewChanges)
}

/**
 * Draws the changes card from the first available content: the current value, then the holder's
 * last value, then an empty spinning card. Tapping the card when it is not spinning emits
 * ReviewChanges.
 */
@Composable
private fun CompactChangesCardSlotContent(
    changesCard: ChangesCardContent?,
    compactLibraryActionOverride: LibraryActionHolder,
    modifier: Modifier,
    onEvent: (ExploreAction) -> Unit,
    visibilityScope: AnimatedVisibilityScope,
) {
    // Falls back to the holder's action, then to an empty visible card.
    val actionContent = changesCard ?: compactLibraryActionOverride.action ?: ChangesCardContent("", true)
    // activity decides the spinning look, so a progress label always shows as a non-clickable
    // card.
    val cardText = actionContent.text
    val visible = actionContent.activity
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        CompactContextBarChangesCard(
            label = cardText,
            spinning = visible,
            onClick = { onEvent(ExploreAction.ReviewChanges) },
        )
    }
}

private fun applyRotation(angle: State<Float>, layerScope: GraphicsLayerScope) {
    layerScope.rotationZ = getAnimatedFloat(angle)
}

private fun noopWithLabel(label: String) {
}

private fun noop() {
}

/**
 * Runs left then right. The sheet passes the close action as left, so the sheet is dismissed
 * before the row's action is emitted.
 */
private fun runBoth(left: () -> Unit, right: () -> Unit) {
    left()
    right()
}

/**
 * Same order as runBoth: the first callback runs, then the second.
 */
private fun runBothInOrder(left: () -> Unit, right: () -> Unit) {
    left()
    right()
}

/**
 * Closes via first and then forwards the row's kind, so every shared list row reports which row
 * was tapped.
 */
private fun runAndEmit(first: () -> Unit, second: (SharedListRowKind) -> Unit, action: SharedListActionRowUiModel) {
    first()
    second(action.kind)
}

/**
 * Reduces a store demo option to its id before handing it on.
 */
private fun emitResult(onClick: (String) -> Unit, result: CompactStoreDemoOption) {
    onClick(result.id)
}

/**
 * Chooses the option's own wording for a direction, so each sort field can label its segments
 * differently.
 */
private fun pickDirectionLabel(option: CompactSortOptionUiModel, ascending: Boolean): String = if (ascending) option.ascendingLabel else option.descendingLabel

/**
 * Gives "compact-context-bar-sort-direction-asc" for true and
 * "compact-context-bar-sort-direction-desc" for false.
 */
private fun sortDirectionTag(ascending: Boolean): String = "compact-context-bar-sort-direction-${if (ascending) "asc" else "desc"}"

/**
 * Forwards a sort option row's tap; the sheet stays open.
 */
private fun emitItem(onSelect: (CompactSortOptionUiModel) -> Unit, item: CompactSortOptionUiModel) {
    onSelect(item)
}

// Matches plain count strings such as "3 changes" or "1 change".
private val changesPattern = Regex("^[\\d,.\\s]+ changes?$")

/**
 * Appends the store name only when the whole summary is a bare count followed by change or
 * changes. For example, "1,204 changes" with store X becomes "1,204 changes from X", while "3
 * changes in 2 sources" does not match and is returned as is. A null storeName always returns the
 * input unchanged.
 */
fun describeChanges(changes: String, storeName: String?): String =
    if (storeName != null && changes.matches(changesPattern)) "$changes from $storeName" else changes

/**
 * Shared writer for the sheet-open flag; any write triggers recomposition of readers.
 */
private fun setFlag(
    flag: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    flag.value = value
}

/**
 * Reading the state here, inside composition, subscribes CompactContextBarSurface to the flag, so
 * opening or closing the sheet recomposes it.
 */
private fun getFlag(flag: androidx.compose.runtime.MutableState<Boolean>): Boolean = flag.value

private fun getToggle(state: MutableState<Boolean>): Boolean = state.value

private fun setToggle(
    flag: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    flag.value = value
}

private fun getSelectedItem(state: MutableState<CompactSelectRowUiModel?>): CompactSelectRowUiModel? = state.value

/**
 * Lays out the options sheet top to bottom: title and subtitle, an actions group, the shared list
 * rows, the store demo group, and the sort section. Each group appears only when its input is
 * non-null, except the sort section. As a ColumnScope extension, it can use weight(1f, fill =
 * false), so its scrolling column takes at most the sheet's remaining height and no more than its
 * content needs.
 */
@Composable
@Suppress("LongMethod", "LongParameterList")
private fun ColumnScope.renderScopeOptionsSheet(
    spacing: SpacingScale,
    metadataTitle: String,
    metadataSubtitle: String?,
    sharedListActions: SharedListActionsUiModel?,
    storeDemo: CompactStoreDemoUiModel?,
    sortOptions: List<CompactSortOptionUiModel>,
    onSelectTracks: (() -> Unit)?,
    onPrimaryAction: () -> Unit,
    onShowDetails: (() -> Unit)?,
    onPlaylistAction: (SharedListRowKind) -> Unit,
    onResetStoreDemo: () -> Unit,
    onStoreDemoSelected: (CompactStoreDemoOption) -> Unit,
    onSortDirectionChanged: (Boolean) -> Unit,
    onSortItemSelected: (CompactSortOptionUiModel) -> Unit,
) {
    // The bottom padding sits inside the scroll, so the last row can scroll clear of the sheet
    // edge.
    Column(
        modifier =
        Modifier
            .weight(1f, fill = false)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = spacing.space16)
            .padding(bottom = spacing.space16),
    ) {
        TangleText(
            text = metadataTitle,
            style =
                TangleDesignSystem.typography
                    .titleStyle(),
            color =
                DesignColors.Dark.Primary.tone1,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (metadataSubtitle != null) {
            TangleText(
                text = metadataSubtitle,
                style =
                    TangleDesignSystem.typography
                        .subtitleStyle(),
                color =
                    DesignColors.Dark.Primary.tone6,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Column(
            modifier =
            Modifier
                .padding(top = spacing.space16)
                .clip(
                    RoundedCornerShape(
                        TangleDesignSystem.radii.container,
                    ),
                ).background(DesignColors.Contrast.Primary.tone3),
        ) {
            // The Select tracks row is present only when the caller supplied a handler, which
            // CompactContextBarSurface does only when tracks can be selected.
            if (onSelectTracks != null) {
                CompactSheetActionRow(
                    icon = AppIcons.checkSquare(),
                    label = "Select tracks",
                    testTag = "compact-context-bar-select-tracks",
                    onClick = { runBoth(onPrimaryAction, onSelectTracks) },
                )
            }
            // The Show details row appears whenever a handler is given. CompactContextBarSurface
            // always passes one, so this row is always present from that caller.
            if (onShowDetails != null) {
                CompactSheetActionRow(
                    icon = AppIcons.info(),
                    label = "Show details",
                    testTag = "compact-context-bar-show-details",
                    onClick = { runBothInOrder(onPrimaryAction, onShowDetails) },
                )
            }
        }
        // The shared list rows are topRows first, then renameLocked and leave when each is
        // non-null, in that order.
        if (sharedListActions != null) {
            val rows =
                sharedListActions.topRows +
                    listOfNotNull(sharedListActions.renameLocked, sharedListActions.leave)
            Column(
                modifier =
                Modifier
                    .padding(top = spacing.space12)
                    .clip(
                        RoundedCornerShape(
                            TangleDesignSystem.radii.container,
                        ),
                    ).background(DesignColors.Contrast.Primary.tone3)
                    .padding(horizontal = spacing.space16),
            ) {
                // Each row closes the sheet and then emits its kind through runAndEmit.
                rows.forEach { row ->
                    SharedListActionRow(
                        row = row,
                        onClick = { runAndEmit(onPrimaryAction, onPlaylistAction, row) },
                    )
                }
            }
        }
        if (storeDemo != null) {
            TangleText(
                text = "Store demo · Buy on",
                modifier = Modifier.padding(top = spacing.space20, bottom = spacing.space8),
                style = TangleDesignSystem.typography.labelStyle(),
                color = DesignColors.Dark.Primary.tone6,
            )
            // selectableGroup marks the store rows as one group of selectable items for
            // accessibility, matching the selected state each row sets.
            Column(
                modifier =
                Modifier
                    .clip(RoundedCornerShape(TangleDesignSystem.radii.container))
                    .background(DesignColors.Contrast.Primary.tone3)
                    .selectableGroup(),
            ) {
                // Choosing a store emits StoreDemoSelected and leaves the sheet open, so the radio
                // can be seen updating.
                storeDemo.stores.forEach { option ->
                    CompactStoreDemoRow(
                        option = option,
                        onClick = {
                            onStoreDemoSelected(option)
                        },
                    )
                }
                // The reset row is shown only after at least one demo purchase and includes the
                // count, for example "Reset demo purchases (2)". navigates = false drops the
                // chevron because it acts in place.
                if (storeDemo.purchaseCount > 0) {
                    CompactSheetActionRow(
                        icon = AppIcons.arrowCounterClockwise(),
                        label = "Reset demo purchases (${storeDemo.purchaseCount})",
                        testTag = "compact-context-bar-store-demo-reset",
                        onClick = onResetStoreDemo,
                        navigates = false,
                    )
                }
            }
        }
        TangleText(
            text = "Sort by",
            modifier = Modifier.padding(top = spacing.space20, bottom = spacing.space8),
            style = TangleDesignSystem.typography.labelStyle(),
            color = DesignColors.Dark.Primary.tone6,
        )
        // The active option is the first with any direction. If every option is None, no direction
        // control is shown and only the option list remains.
        val activeOption = sortOptions.firstOrNull { it.direction != CompactSortDirection.None }
        if (activeOption != null) {
            // Toggle order: the option's preferred direction comes first
            val values =
                if (activeOption.descendingFirst) {
                    // Descending-first options put false (descending) in the first segment, for
                    // example the segments become [descending, ascending].
                    listOf(false, true)
                } else {
                    listOf(true, false)
                }
            // Any non-ascending direction of the active option counts as descending here; None
            // cannot occur because the active option was filtered to exclude it.
            val currentAscending = activeOption.direction == CompactSortDirection.Ascending
            TangleSegmentedControl(
                segments = values,
                selected = currentAscending,
                onSelect = onSortDirectionChanged,
                label = { ascending -> pickDirectionLabel(activeOption, ascending) },
                modifier = Modifier.padding(bottom = spacing.space8),
                testTag = { ascending -> sortDirectionTag(ascending) },
            )
        }
        Column(
            modifier =
            Modifier
                .clip(RoundedCornerShape(TangleDesignSystem.radii.container))
                .background(DesignColors.Contrast.Primary.tone3)
                .selectableGroup(),
        ) {
            // Each row forwards its option through emitItem, which ends up as SortOptionSelected
            // with the option's id.
            sortOptions.forEach { option ->
                CompactSortOptionRow(
                    option = option,
                    onClick = { emitItem(onSortItemSelected, option) },
                )
            }
        }
    }
}

// A tappable row: leading icon, label, and an optional trailing chevron.
@Composable
private fun CompactSheetActionRow(
    icon: ImageVector,
    label: String,
    testTag: String,
    onClick: () -> Unit,
    /** Shows a trailing chevron. */
    navigates: Boolean = true,
    /** Draws the icon and label in the accent tone. */
    highlighted: Boolean = false,
) {
    // The whole 52 dp row is the click target, and the test tag is applied after the padding, so
    // it covers the padded area.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .clickable(onClick = onClick)
                .padding(horizontal = TangleDesignSystem.spacing.space16)
                .testTag(testTag),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space12),
    ) {
        // Decorative icon with no content description; the label carries the meaning.
        TangleIcon(
            imageVector = icon,
            contentDescription = null,
            size = TangleIconSize.Icon20,
            tint = if (highlighted) DesignColors.Icon.Accent.primary else DesignColors.Icon.Neutral.primary,
        )
        TangleText(
            text = label,
            style = TangleDesignSystem.typography.body(),
            color = if (highlighted) DesignColors.Text.Accent.primary else DesignColors.Text.Neutral.strong,
            modifier = Modifier.weight(1f),
        )
        if (navigates) {
            TangleIcon(
                imageVector = AppIcons.caretRight,
                contentDescription = null,
                size = TangleIconSize.Icon16,
                tint = DesignColors.Icon.Neutral.tertiary,
            )
        }
    }
}

// One store demo row: the store's icon, its name, and a radio showing whether it is selected.
@Composable
private fun CompactStoreDemoRow(
    option: CompactStoreDemoOption,
    onClick: () -> Unit,
) {
    // The row handles the click. Merged semantics expose the icon, name and radio as one node,
    // with selected taken from the option.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .tangleClickable(onClick = onClick)
                .padding(horizontal = TangleDesignSystem.spacing.space16)
                .semantics(mergeDescendants = true) { selected = option.selected }
                .testTag("compact-context-bar-store-demo-${option.id}"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space12),
    ) {
        // The store icon is chosen by the option's id, and the same id builds the row's test tag.
        com.velnoro.p3.ui.shell.storedemo
            .DemoStoreIcon(
                name = option.id,
                size = 28.dp,
            )
        TangleText(
            text = option.label,
            modifier = Modifier.weight(1f),
            style = TangleDesignSystem.typography.body(),
            color = DesignColors.Text.Neutral.strong,
        )
        // A null onClick leaves the radio display-only, so taps fall through to the row's click
        // handler and are not handled twice.
        TangleRadio(selected = option.selected, onClick = null)
    }
}

/**
 * A sort field row. It counts as selected when its direction is anything but None, which matches
 * how the sheet picks the active option for the direction control.
 */
@Composable
private fun CompactSortOptionRow(
    option: CompactSortOptionUiModel,
    onClick: () -> Unit,
) {
    val selected = option.direction != CompactSortDirection.None
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .appClickable(onClick = onClick)
            .padding(horizontal = AppDesignSystem.spacing.space16)
            .semantics(mergeDescendants = true) { applyToggleSemantics(selected, this) }
            .testTag("compact-context-bar-sort-option-${option.id}"),
        horizontalArrangement = Arrangement.spacedBy(AppDesignSystem.spacing.space12),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppText(
            text = option.label,
            modifier = Modifier.weight(1f),
            style = AppDesignSystem.typography.body(),
            color = DesignColors.DarkTheme.DarkPrimary.tone5,
        )
        // Display-only radio; the row's appClickable handles the tap.
        AppRadio(selected = selected, onClick = null)
    }
}

/**
 * Marks a node as a radio button and records whether it is selected.
 */
private fun applyToggleSemantics(value: Boolean, receiver: SemanticsPropertyReceiver) {
    receiver.role = Role.RadioButton
    receiver.selected = value
}

/**
 * Preview sample that provides ShellChrome.Compact through LocalShellChrome, so anything below
 * that reads the chrome sees the compact shell.
 */
@Composable
fun ContextBarGallerySample(
    modifier: Modifier = Modifier,
) {
    CompositionLocalProvider(LocalShellChrome provides ShellChrome.Compact) {
        GallerySample(modifier = modifier)
    }
}

/**
 * Three sample fields with only "title" given a direction, so "title" is the active option that
 * drives the sort direction control.
 */
private fun sampleSortOptions(): List<CompactSortOptionUiModel> =
    listOf(
        CompactSortOptionUiModel(id = "title", label = "Title", direction = CompactSortDirection.Ascending),
        CompactSortOptionUiModel(id = "artist", label = "Artist", direction = CompactSortDirection.None),
        CompactSortOptionUiModel(id = "addedAt", label = "Added on", direction = CompactSortDirection.None),
    )

/**
 * Builds the bar with no leading slot, so the default title row and its sort button appear.
 * onAction ignores every event.
 */
@Composable
private fun GallerySample(modifier: Modifier) {
    CompactContextBarSurface(
        uiModel =
            CompactContextBarUiModel(
                title = "Library",
                changesSummary = "3 changes in 2 sources",
                metadataLine = "12,520 tracks (3d 2h 20m 3s)",
                sortOptions = sampleSortOptions(),
            ),
        onAction = {},
        leadingSlot = null,
        modifier = modifier,
    )
}
