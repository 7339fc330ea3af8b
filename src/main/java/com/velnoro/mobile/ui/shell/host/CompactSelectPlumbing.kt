package com.velnoro.mobile.ui.shell.host

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import com.velnoro.p3.domain.core.Tag
import com.velnoro.ui.shell.compact.select.CompactSelectAction
import com.velnoro.ui.shell.compact.select.CompactSelectResolverLocal
import com.velnoro.ui.shell.compact.select.CompactSelectRowKind
import com.velnoro.ui.shell.compact.select.CompactSelectRowUiModel
import com.velnoro.ui.shell.compact.select.CompactSelectUiModel
import com.velnoro.ui.shell.compact.select.CountLabelFormatter
import com.velnoro.ui.shell.compact.select.LocalCountLabels
import com.velnoro.app.ui.shell.dialogs.CombineDetachListsActions
import com.velnoro.app.ui.shell.dialogs.CreateListRequest
import com.velnoro.app.ui.shell.dialogs.MergeSourceSelection
import com.velnoro.playlist.ui.shell.sharedplaylist.SharedListBinding
import com.velnoro.app.ui.shell.sidebar.LocalMetricsState
import com.velnoro.app.ui.shell.sidebar.LocalPinnedItems
import com.velnoro.app.ui.shell.sidebar.PendingActionState
import com.velnoro.app.ui.shell.sidebar.SidebarAction
import com.velnoro.app.ui.shell.sidebar.SidebarController
import com.velnoro.app.ui.shell.sidebar.SidebarCounter
import com.velnoro.app.ui.shell.sidebar.SidebarState
import com.velnoro.app.ui.shell.sidebar.deleteStateLocal
import com.velnoro.app.ui.shell.sidebar.dismissCallbackLocal
import com.velnoro.app.ui.shell.sidebar.formatCount
import com.velnoro.app.ui.shell.sidebar.mergeStatusText
import com.velnoro.p3.ui.shell.workspace.ShellWorkspace
import com.velnoro.p3.ui.tags.ListPresentationKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.withContext

/**
 * Builds the compact select UI model and serves it to the drawer composables via [derivedStateOf].
 *
 *  - the first composition builds an initial model synchronously;
 *  - later input changes rebuild the model in a [produceState] on [Dispatchers.Default];
 *  - while the produced model is still loading and the [SidebarState.Ready] sources have settled,
 *    a synchronously built model is served instead.
 */
@Composable
fun rememberCompactSelectUiModel(
    sidebarState: SidebarState,
    query: String,
    workspace: ShellWorkspace,
    tags: List<Tag>,
    expandedSources: Set<String>,
    counts: SidebarCounter,
    compactFolderTree: List<String>?,
): State<CompactSelectUiModel> {
    // Builder over the current inputs; recreated whenever any of them changes.
    val build =
        remember(sidebarState, query, workspace, tags, expandedSources, counts, compactFolderTree) {
            {
                // Runs on the composition thread for the first model and for the settled model,
                // and on Dispatchers.Default when called from the producer.
                buildCompactSelectUiModel(
                    sidebarState,
                    query,
                    workspace,
                    tags,
                    expandedSources,
                    counts,
                    compactFolderTree,
                )
            }
        }
    // Model shown on the first composition; the producer below replaces it.
    val initialModel = remember { build() }
    // Read inside the coroutine so each rebuild uses the builder captured over the latest inputs
    // rather than the one from the producer's first launch.
    val buildState = rememberUpdatedState(build)
    // All inputs folded into one value so any change triggers a (conflated) rebuild.
    val argsState =
        rememberUpdatedState(
            listOf(sidebarState, query, workspace, tags, expandedSources, counts, compactFolderTree)
        )
    // The producer is launched once and never restarted by input changes; updates arrive only
    // through argsState.
    val productionState =
        produceState(initialValue = initialModel) {
            // snapshotFlow emits whenever the list compares unequal to the previous one, so a
            // change to any single input triggers a rebuild; conflate drops intermediate inputs if
            // a build is still running, so only the latest one is built next.
            snapshotFlow { argsState.value }
                .conflate()
                .collect { value = withContext(Dispatchers.Default) { buildState.value() } }
        }
    // Once the sources have settled, a still-loading produced model is replaced by a fresh build.
    val sourcesSettled = sidebarState is SidebarState.Ready && sidebarState.sourcesSettled
    val settledModel =
        remember(sourcesSettled) {
            // Computed once per change of sourcesSettled, not per recomposition, so later input
            // changes while still loading keep serving this snapshot built at the moment the
            // sources settled.
            if (sourcesSettled && productionState.value.loading) build() else null
        }
    // Keying on productionState keeps the same State object across recompositions; settledModel
    // changes only when sourcesSettled flips, so the derived state is rebuilt at most once per
    // settle transition.
    return remember(productionState, settledModel) {
        derivedStateOf {
            // A non-null settledModel is only ever served while the produced value still reports
            // loading; as soon as the producer emits a non-loading model, that model wins.
            if (productionState.value.loading && settledModel != null) settledModel
            else productionState.value
        }
    }
}

/**
 * Builds one remembered handler for the whole compact-select drawer, mapping each
 * [CompactSelectAction] to a sidebar action, a dialog request or one of the given callbacks.
 */
@Composable
internal fun rememberCompactSelectActionHandler(
    uiModel: () -> CompactSelectUiModel,
    onSidebarAction: (SidebarAction) -> Unit,
    onCombineDetachLists: CombineDetachListsActions,
    mergeSelection: MergeSourceSelection?,
    onOpenCreateList: (CreateListRequest) -> Unit,
    onToggleSourceExpanded: (String) -> Unit,
    onOpenExplore: (String) -> Unit,
    onOpenDetails: (String, Boolean) -> Unit,
    sharedListBinding: SharedListBinding?,
): (CompactSelectAction) -> Unit {
    // Both locals are part of the remember keys below, so providing a different instance yields a
    // new handler.
    val pendingAction = deleteStateLocal.current
    val sidebarController = LocalPinnedItems.current
    return remember(
        uiModel,
        onSidebarAction,
        onCombineDetachLists,
        mergeSelection,
        onOpenCreateList,
        onToggleSourceExpanded,
        onOpenExplore,
        onOpenDetails,
        sharedListBinding,
        sidebarController,
        pendingAction,
    ) {
        { action ->
            handleSelectAction(
                onSidebarAction,
                onToggleSourceExpanded,
                mergeSelection,
                onOpenExplore,
                onCombineDetachLists,
                sidebarController,
                sharedListBinding,
                onOpenDetails,
                onOpenCreateList,
                uiModel,
                pendingAction,
                action,
            )
        }
    }
}

/**
 * The when has no else branch, so adding a CompactSelectAction subtype forces a decision here.
 */
private fun handleSelectAction(
    onSidebarAction: (SidebarAction) -> Unit,
    onToggleSourceExpanded: (String) -> Unit,
    mergeSelection: MergeSourceSelection?,
    onOpenExplore: (String) -> Unit,
    onCombineDetachLists: CombineDetachListsActions,
    sidebarController: SidebarController?,
    sharedListBinding: SharedListBinding?,
    onOpenDetails: (String, Boolean) -> Unit,
    onOpenCreateList: (CreateListRequest) -> Unit,
    uiModel: () -> CompactSelectUiModel,
    pendingAction: PendingActionState,
    action: CompactSelectAction,
) {
    when (action) {
        is CompactSelectAction.OpenItem ->
            onSidebarAction(SidebarAction.SelectLibraryItem(action.itemId))
        is CompactSelectAction.ToggleSourceExpanded -> onToggleSourceExpanded(action.sourceName)
        is CompactSelectAction.ToggleFolderExpanded ->
            onSidebarAction(SidebarAction.ToggleFolderExpanded(action.folderKey))
        // Sync and resolve opens as a workspace rather than a dialog.
        CompactSelectAction.OpenSyncResolve ->
            onSidebarAction(SidebarAction.OpenWorkspace(ShellWorkspace.SyncAndResolve))
        CompactSelectAction.OpenSettings -> onSidebarAction(SidebarAction.OpenSettingsDialog)
        // Intentionally a no-op here.
        CompactSelectAction.OpenHelpFeedback -> {}
        CompactSelectAction.AddSource -> onSidebarAction(SidebarAction.OpenAddSourceSettings)
        // Opens the create-list dialog over the current merge selection.
        CompactSelectAction.NewPlaylist ->
            mergeSelection?.let {
                // Without a merge selection neither new-list action does anything.
                onOpenCreateList(CreateListRequest(ListPresentationKind.Playlist, it.sources))
            }
        // Same dialog, preselecting the source whose id matches the row's source id.
        is CompactSelectAction.NewListIn ->
            mergeSelection?.let {
                // Ids are compared as strings because the action carries sourceId as a String; no
                // match leaves seed null and the dialog opens with no preselection.
                val seed = it.sources.firstOrNull { src -> src.id.toString() == action.sourceId }
                onOpenCreateList(
                    CreateListRequest(
                        ListPresentationKind.Playlist,
                        it.sources,
                        seed?.id,
                    )
                )
            }
        is CompactSelectAction.ExploreSearchHandOff -> onOpenExplore(action.query)
        is CompactSelectAction.SyncList -> onSidebarAction(SidebarAction.SyncItem(action.itemId))
        is CompactSelectAction.CombineLists -> onCombineDetachLists.onCombineLists(action.itemId)
        // Detaching needs the row's list item type and combination scope; without both nothing happens.
        is CompactSelectAction.DetachLists -> {
            // The row is looked up in the model current at dispatch time, since uiModel is a
            // getter rather than a captured snapshot.
            val row = uiModel().findRowOf(action.itemId)
            val type = row?.sidebarListItemType
            val scope = row?.combinationScope
            // A missing row, or a row lacking either field, makes the detach a silent no-op.
            if (type != null && scope != null) {
                onCombineDetachLists.onDetachLists(action.itemId, type, scope)
            }
        }
        // Filters are deleted directly; other rows request a confirmed delete with the row's label
        // and list type label.
        is CompactSelectAction.DeleteList ->
            uiModel().findRowOf(action.itemId)?.let { row ->
                if (row.kind == CompactSelectRowKind.Filter) {
                    // Filters skip the confirmation step that lists go through below.
                    onSidebarAction(SidebarAction.DeleteFilter(action.itemId))
                } else {
                    // An itemId with no matching row requests nothing at all.
                    pendingAction.requestListDelete(
                        action.itemId,
                        row.label,
                        row.listTypeLabel,
                    )
                }
            }
        is CompactSelectAction.RenameList ->
            // A filter row renames the filter; any other (or unknown) row renames the list.
            onSidebarAction(
                if (uiModel().findRowOf(action.itemId)?.kind == CompactSelectRowKind.Filter)
                    SidebarAction.RenameFilter(action.itemId, action.name)
                else SidebarAction.RenameList(action.itemId, action.name)
            )
        is CompactSelectAction.DuplicateFilter ->
            onSidebarAction(SidebarAction.DuplicateFilter(action.itemId))
        is CompactSelectAction.TogglePin -> sidebarController?.toggle(action.itemId)
        is CompactSelectAction.SharedListRow -> sharedListBinding?.performAction(action.itemId, action.kind)
        is CompactSelectAction.ShowDetails -> onOpenDetails(action.itemId, action.select)
        // Not handled here.
        is CompactSelectAction.OpenListActions -> {}
        // Listed explicitly so the when stays exhaustive over CompactSelectAction.
        CompactSelectAction.DismissListActions -> {}
    }
}

/**
 * Hosts compact-select drawer content: provides the count-label formatter and the shared-list
 * binding, and registers the drawer's dismiss callback for as long as it is composed.
 */
@Composable
internal fun CompactSelectEnvironment(sharedListBinding: SharedListBinding?, content: @Composable () -> Unit) {
    // Only the identity of the dismiss local restarts the effect below.
    val dismiss = dismissCallbackLocal.current
    DisposableEffect(dismiss) {
        // The registration returns the callback that closes this drawer; it runs on dispose.
        val closeThisDrawer = dismiss?.invoke()
        // Changing the dismiss local disposes first, running the previous close callback before
        // registering with the new one.
        onDispose { closeThisDrawer?.invoke() }
    }
    val metricsState = LocalMetricsState.current
    val countLabels =
        remember(metricsState) {
            // The formatter reads metricsState.value on each call, so labels follow metric updates
            // without recreating the formatter; an id with no metrics passes null to
            // mergeStatusText.
            CountLabelFormatter { id, baseLabel ->
                val m = metricsState.value.metrics[id]
                mergeStatusText(baseLabel, m?.let(::formatCount))
            }
        }
    // Content is composed under both providers, so anything reading LocalCountLabels or
    // CompactSelectResolverLocal inside it gets these values.
    CompositionLocalProvider(
        LocalCountLabels provides countLabels,
        CompactSelectResolverLocal provides sharedListBinding,
    ) { content() }
}

/** Finds a row by [itemId] among the pinned rows, the sources' children, the combined lists, the saved
 *  filters and the search's sources' children, in that order.
 */
fun CompactSelectUiModel.findRowOf(itemId: String): CompactSelectRowUiModel? =
    pinned.asSequence()
        .plus(sources.asSequence().flatMap { it.children.asSequence() })
        .plus(combinedLists.asSequence())
        .plus(filters.asSequence())
        .plus(searchSources.orEmpty().asSequence().flatMap { it.children.asSequence() })
        .firstOrNull { it.itemId == itemId }
