package com.velnoro.app.ui.shell.sidebar

import com.velnoro.app.ui.shell.dialogs.findTag
import com.velnoro.p3.domain.capture.CaptureRecorder
import com.velnoro.p3.domain.core.DataTopic
import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackMessage
import com.velnoro.p3.domain.feedback.FeedbackMessages
import com.velnoro.p3.domain.undo.SnackbarPresenter
import com.velnoro.p3.domain.undo.UndoableAction
import com.velnoro.p3.domain.core.SourceObserver
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.filtering.SourceKeys
import com.velnoro.app.ui.shell.library.kindOfType
import com.velnoro.p3.domain.core.SourceRepository
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.core.TagSource
import com.velnoro.p3.domain.core.tagKey
import com.velnoro.p3.domain.filtering.FilterRepository
import com.velnoro.p3.domain.filtering.SavedFilter
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.domain.undo.SnackbarHost
import com.velnoro.p3.logging.AppLogger
import com.velnoro.p3.platform.features.FeatureFlags
import com.velnoro.p3.ui.components.tagdetails.TagRenameUseCase
import com.velnoro.p3.ui.screens.tracks.sidebar.joinKey
import com.velnoro.p3.ui.screens.tracks.uimodel.SidebarUiModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.time.TimeSource

/**
 * The desktop sidebar's state holder: the store's sources, lists, folders and saved filters become
 * the sidebar tree ([state]), with the sources the user expanded; the lists' track counts load
 * while the sidebar is shown ([sidebarLoader]); removing a saved filter goes through here.
 */
class ShellSidebarController(
    private val sourceStore: SourceRepository,
    val tagRepository: TagRepository,
    val filterRepository: FilterRepository,
    val feedback: FeedbackSink,
    val snackbar: SnackbarHost,
    private val repository: SourceObserver,
    val appScope: CoroutineScope,
    private val captureStore: CaptureRecorder,
    private val featureFlags: FeatureFlags,
) {
    internal val expandedSourceNames = MutableStateFlow<Set<String>>(emptySet())
    private val expandedFolderIds = MutableStateFlow<Set<String>>(emptySet())
    private var lastTreeSource: ExpandableSourceEntry? = null

    /** Lists changed here that the store does not show yet: the new list, or null once removed. */
    val changedTags = MutableStateFlow<Map<String, Tag?>>(emptyMap())

    /** The store's lists with the changes made here applied. */
    val tags: StateFlow<List<Tag>> =
        combine(tagRepository.rankedTags, changedTags, TagFilterFunction()::filterTagsByMap)
            .stateIn(appScope, SharingStarted.Eagerly, emptyList())

    internal val sidebarLoader = SidebarLoader(appScope)

    /** The track counts of the sidebar's rows, as far as they have loaded. */
    val metrics: StateFlow<ShellSidebarMetricsState> get() = sidebarLoader.state

    private val sources = SourceInfoListFlow(sourceStore.observeAll())
    private val visibleSources = sources.map { filterSources(it, null, emptySet()) }
    private val folders = DistinctSourceFlow(SourceListFlow(visibleSources)).flatMapLatest { list ->
        val transform = SourcesToLibraryFoldersTransform(this)
        kotlinx.coroutines.flow.flow { transform(this, list) }
    }

    private val input: Flow<ShellSidebarInput> = CombinedSidebarStateFlow(
        arrayOf(
            visibleSources,
            sources,
            tags,
            expandedSourceNames,
            expandedFolderIds,
            folders,
            filterRepository.observeSavedFilters(),
            FilteredNamesFlow(SourceListFlow(visibleSources)),
            captureStore.observePendingCaptures(null).map { it.isNotEmpty() },
            featureFlags.contentCaptureEnabled,
            flowOf(false),
        ),
    )

    /** The sidebar: Loading until the store's sources and lists have been read once. */
    val state: StateFlow<SidebarState> =
        combine(
            SidebarModelFlow(SidebarStateFlow(input, this), this),
            input.map(::catalogDetails),
            expandedFolderIds,
            SidebarUiCombiner(),
        ).stateIn(appScope, SharingStarted.Eagerly, SidebarState.Loading)

    init {
        // Changes made here are dropped once the store's lists show them.
        appScope.launch {
            combine(tagRepository.rankedTags, changedTags, TagPairBuilder()::combineTagsAndMap)
                .collect(ChangedTagsCollector(this@ShellSidebarController))
        }
        // Each new input asks for the counts of its lists again.
        appScope.launch {
            combine(input, repository.observe(setOf(DataTopic.TRACKS, DataTopic.TAGS)), TimestampedStatePairBuilder()::pairWithTimestamp)
                .collect(TimestampedStateCollector(this@ShellSidebarController))
        }
    }

    /** Opens a closed source in the tree, or closes an open one. */
    fun toggleSourceExpanded(sourceName: String) {
        val expanded = sourceName !in expandedSourceNames.value
        lastTreeSource = ExpandableSourceEntry(sourceName, expanded, TimeSource.Monotonic.markNow())
        expandedSourceNames.update { if (expanded) it + sourceName else it - sourceName }
    }

    /** Opens a closed folder of lists, or closes an open one. */
    fun toggleFolderExpanded(folderKey: String) {
        expandedFolderIds.update { if (folderKey in it) it - folderKey else it + folderKey }
    }

    /** Loads the count of [itemId] before the others, as the user selected it. */
    fun prioritizeMetric(itemId: String) = sidebarLoader.selectKey(itemId)

    /** While the sidebar is hidden only the selected row's count loads. */
    fun setActive(active: Boolean) = sidebarLoader.setActive(active)

    /** The sidebar is shown: counts load until the returned function says it is gone. */
    fun sidebarShown(): () -> Unit {
        setActive(true)
        return { setActive(false) }
    }

    /** Deletes the saved filter [name], with a message that offers to take it back. */
    fun deleteFilter(name: String, showUndo: Boolean = true, onDone: () -> Unit = {}) {
        appScope.launch { DeleteFilterRunner(this@ShellSidebarController, name, showUndo, onDone)(this) }
    }

    /** Saves [filter] again after its deletion was taken back. */
    suspend fun restoreFilter(filter: SavedFilter, onDone: () -> Unit) {
        filterRepository.upsertFilter(filter.name, filter.payload ?: return)
        onDone()
    }

    /**
     * Deletes the list [key]: a list made at a source is marked for deletion there on the next
     * sync, and the message offers to take it back ([undoTagDeletion]).
     */
    fun deleteList(key: String) {
        appScope.launch {
            val tag = findTag(key, tags.value) ?: return@launch
            val messageKey = FeedbackMessages.keyFor(key)
            tagRepository.markTagAsPendingDeletion(tag).onRight {
                showUndo(messageKey, "Delete list", "Deleted “${tag.name}”") { undoTagDeletion(key) }
            }.onLeft { showUndoError(messageKey, "Couldn’t delete “${tag.name}”") { deleteList(key) } }
        }
    }

    internal val tagRenameUseCase = TagRenameUseCase(tagRepository)

    /** Renames the list [key] to [label] (at its source on the next sync, where it has one). */
    fun renameList(key: String, label: String) {
        appScope.launch {
            RenameTagAtSourceTask(this@ShellSidebarController, key, label).renameTagAtSource()
            // A synced list's new name waits for the next sync (PendingRename): until then its message can take it back.
            val tag = findTag(key, tags.value) ?: return@launch
            if (tagRepository.getTag(tag.source.id, tag.source.source)?.source !is TagSource.PendingRename) return@launch
            showUndo(FeedbackMessages.keyFor(key), "Rename list", "Renamed to “$label”") { undoTagRename(key) }
        }
    }

    /** The message [text] whose Undo ([actionTitle]) dismisses it and runs [undo]. */
    private fun showUndo(messageKey: String, actionTitle: String, text: String, undo: suspend () -> Unit) {
        SnackbarPresenter.show(
            host = snackbar,
            sink = feedback,
            scope = appScope,
            action = object : UndoableAction {
                override val key = messageKey
                override val title = actionTitle
                override suspend fun execute(): Boolean {
                    feedback.dismiss(messageKey)
                    undo()
                    return true
                }
            },
            message = FeedbackMessage(messageKey, text, actionLabel = "Undo", showDismiss = true, durationMillis = 6_000L, intent = FeedbackIntent.Undo),
        )
    }

    /** Takes back the deletion of the list [key] (the inspector's and the message's Undo). */
    fun undoPendingListDeletion(key: String) {
        appScope.launch { undoTagDeletion(key) }
    }

    /** Takes back the rename of the list [key]. */
    fun undoPendingListRename(key: String) {
        appScope.launch { undoTagRename(key) }
    }

    /** Takes back the creation of the list [key] while it is not yet made at its source; then [onComplete]. */
    fun scheduleUndo(key: String, onComplete: () -> Unit) {
        appScope.launch { TagCreationUndoAction(key, this@ShellSidebarController, onComplete).runSuspend() }
    }

    /** Whether the creation of [tag] can still be taken back: it is not yet made at its source. */
    internal fun pendingTagCheck(tag: Tag): Boolean = tag.source is TagSource.PendingCreation

    /** The deletion's undo failed and the user asks again. */
    internal fun reloadTags(key: String) = undoPendingListDeletion(key)

    /** The rename's undo failed and the user asks again. */
    internal fun retryTagRenameUndo(key: String) = undoPendingListRename(key)

    /** An undo failed: the message under [errorKey] says so, with [retry] as its action. */
    internal fun showUndoError(errorKey: String, label: String, retry: () -> Unit) {
        feedback.show(
            FeedbackMessage(key = errorKey, text = label, isError = true, actionLabel = "Retry", intent = FeedbackIntent.Retry, action = retry),
        )
    }

    /** An undo went through: the failure message under [errorKey], if one is shown, goes. */
    internal fun report(errorKey: String) = feedback.dismiss(errorKey)

    /** The counts to load for [input]'s lists; a list whose tracks changed gets a new revision. */
    internal fun buildRequest(input: ShellSidebarInput, revision: Long): List<ShellSidebarMetricRequest> =
        buildTagItems(input.allTags, input.showHiddenLists).mapIndexedNotNull { index, item ->
            val tag = input.allTags.firstOrNull { tagKey(it) == item.metricItemId } ?: return@mapIndexedNotNull null
            ShellSidebarMetricRequest(
                itemId = item.metricItemId,
                fingerprint = tagKey(tag),
                revision = revision,
                priority = index,
                load = { ShellSidebarMetric(totalCount = tagRepository.getAllTracksByTag(tag).first().size.toLong()) },
            )
        }

    private fun catalogDetails(input: ShellSidebarInput): ShellSidebarCatalogDetails =
        ShellSidebarCatalogDetails(
            searchModel = buildTreeInputs(this, input, input.filterSourceNames.toSet() + "Files", input.allFolders.map { joinKey(SourceKeys.keyOf(it.source), it.idAtSource) }.toSet()).toUiModel(),
            sourcesSettled = input.sourcesSettled,
            listItems = buildTagItems(input.allTags, input.showHiddenLists),
            sourceInspectorSummaries = sourceSummaries(input),
            listInspectorSummaries = emptyMap(),
            filterInspectorSummaries = emptyMap(),
            libraryInspectorSummary = ShellLibraryInspectorSummary(),
        )

    /** Each service's summary under its source row ("source:<key>"); an active one offers its sync (the phone's pull syncs it). */
    private fun sourceSummaries(input: ShellSidebarInput): Map<String, ShellSourceInspectorSummary> =
        input.sourceInfos.filter { it.source !is Source.File }.associate { info ->
            "source:${SourceKeys.keyOf(info.source)}" to ShellSourceInspectorSummary(
                kindOfType(info.source.type), info.source.displayName, null, showSyncAction = isActiveSource(info), source = info.source,
            )
        }

    internal companion object {
        /** The tree [input] gives, with the sources and folders that are open. */
        fun buildTreeInputs(
            controller: ShellSidebarController,
            input: ShellSidebarInput,
            expansionState: Set<String>,
            expandedFolderIds: Set<String>,
        ): SidebarTreeInputs = SidebarTreeInputs(
            filterSourceNames = input.filterSourceNames,
            expandedSourceNames = expansionState,
            expandedFolderIds = expandedFolderIds,
            allTags = input.allTags,
            allFolders = input.allFolders,
            fileSourceInstances = input.fileSources,
            musicServers = input.openSubsonicSources,
            musicServerBrands = input.musicServerBrands,
            savedFilters = input.savedFilters,
            hasAnyCaptureRecords = input.hasAnyCaptureRecords,
            enableContentCapture = input.enableContentCapture,
            showHiddenLists = input.showHiddenLists,
            showGroupsAndNestedItems = true,
            showHiddenTracksInSidebar = true,
        )

        /** The source the user last opened or closed, until the tree shows it. */
        fun findExpandedEntry(controller: ShellSidebarController): ExpandableSourceEntry? = controller.lastTreeSource

        fun setLastTreeSource(controller: ShellSidebarController, entry: ExpandableSourceEntry?) {
            controller.lastTreeSource = entry
        }

        fun recordTiming(controller: ShellSidebarController, stage: String, start: TimeSource.Monotonic.ValueTimeMark, record: SidebarTreeInputs) {
            AppLogger.instance.debug("ShellSidebarController") {
                "Sidebar $stage built in ${start.elapsedNow().inWholeMilliseconds}ms (${record.allTags.size} lists)"
            }
        }

        fun logger(controller: ShellSidebarController): AppLogger = AppLogger.instance
    }
}
