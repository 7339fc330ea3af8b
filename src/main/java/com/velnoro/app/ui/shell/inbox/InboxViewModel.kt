/*
 * Turns the inbox repository's state and local screen state into StateFlows for the UI, and hands
 * user actions to the repository in coroutines on the given scope. The local state covers the tab,
 * a refresh timestamp, the search query, the selection, the follow dialog and the handle input.
 * Each derived flow combines repository state with local MutableStateFlows, is computed on
 * Dispatchers.Default and is shared eagerly with a fixed initial value, so it has a value as soon
 * as the object exists. lastRefreshMillis is the "now" that builders receive, and it moves only
 * when refresh, showFollowingPanel or checkAllFollows runs. Writes that report false go to the
 * feedback sink, while follow and handle failures are kept in dialog or handle state.
 */
package com.velnoro.app.ui.shell.inbox

import com.velnoro.p3.api.inbox.InboxEntry
import com.velnoro.p3.api.inbox.InboxFollowRequest
import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackMessage
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.domain.inbox.InboxFormat
import com.velnoro.p3.domain.inbox.InboxUnavailable
import com.velnoro.p3.platform.errors.PlatformException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.time.Clock

/**
 * followFlag is read at call time as the fediverse choice for drafts and follow requests, and flow
 * drives automatic reloads.
 */
class InboxViewModel(
    internal val inboxRepository: InboxFormat,
    private val feedbackRepository: FeedbackSink,
    internal val scope: CoroutineScope,
    internal val followFlag: kotlinx.coroutines.flow.StateFlow<Boolean>,
    internal val enabledFlag: kotlinx.coroutines.flow.StateFlow<Boolean>,
    flow: kotlinx.coroutines.flow.StateFlow<Boolean>,
    private val clock: Clock = Clock.System
) {
    init {
        // Reload the inbox whenever the flag becomes true.
        scope.launch {
            // StateFlow delivers its current value first and drops repeats, so an initial true
            // reloads at once, and another reload needs a false in between.
            flow.collect { active -> if (active) inboxRepository.refresh() }
        }
    }

    private val selectedTab = kotlinx.coroutines.flow.MutableStateFlow(InboxTab.New)
    /**
     * Starts at construction time, so ages shown before any refresh are measured from when this
     * object was built.
     */
    private val lastRefreshMillis = kotlinx.coroutines.flow.MutableStateFlow(clock.now().toEpochMilliseconds())
    private val searchQuery = kotlinx.coroutines.flow.MutableStateFlow("")

    val query: kotlinx.coroutines.flow.StateFlow<String> = searchQuery.asStateFlow()

    fun setQuery(text: String) {
        searchQuery.value = text
    }

    /**
     * A new value from any of the four inputs rebuilds the sections. The initial value is built
     * synchronously from the current repository snapshot and the New tab, without passing the
     * query.
     */
    val uiState: kotlinx.coroutines.flow.StateFlow<InboxScreenModel> = combine(
        inboxRepository.state(),
        selectedTab,
        lastRefreshMillis,
        searchQuery
    ) { value, tab, nowMillis, q ->
        buildTabSections(value, tab, nowMillis, query = q)
    }.flowOn(Dispatchers.Default)
        .stateIn(
            scope = scope,
            started = SharingStarted.Eagerly,
            initialValue = buildTabSections(inboxRepository.state().value, InboxTab.New,
                lastRefreshMillis.value)
        )
    /**
     * Holds 0 until the first mapped repository state arrives.
     */
    val unreadCount: kotlinx.coroutines.flow.StateFlow<Int> =
        inboxRepository.state().map { countNewEntries(it) }
            .distinctUntilChanged()
            .flowOn(Dispatchers.Default)
            .stateIn(scope = scope, started = SharingStarted.Eagerly, initialValue = 0)
    /**
     * Follow rows are rebuilt when repository state or the refresh timestamp changes, and the list
     * is empty until the first result.
     */
    val items: kotlinx.coroutines.flow.StateFlow<List<FollowingRowModel>> = inboxRepository.state()
        .combine(lastRefreshMillis) { value, nowMillis ->
            followRows(value.follows, nowMillis)
        }
        .flowOn(Dispatchers.Default)
        .stateIn(scope, SharingStarted.Eagerly, emptyList())
    /**
     * Reads the current snapshot only, and an unknown id gives an empty list.
     */
    fun getSources(id: String): List<Source> =
        inboxRepository.state().value.groupsById[id]?.librarySources.orEmpty()

    /**
     * Returns null only when no entry has this id, while a missing group or follow is passed to
     * artworkFor as null.
     */
    fun getImage(id: String): ImageItem? {
        val current = inboxRepository.state().value
        val entry = current.entries.firstOrNull { it.id == id } ?: return null
        val group = current.groupsById[id]
        val follow = current.follows.firstOrNull { it.id == entry.followId }
        return artworkFor(entry, group, follow)
    }
    /**
     * A null value means the follow dialog is closed, and every draft method below leaves it null
     * when it is already null.
     */
    internal val draft = MutableStateFlow<FollowDialogState?>(null)
    val draftFlow: StateFlow<FollowDialogState?> = draft.asStateFlow()
    private val loading = MutableStateFlow(false)
    val loadingFlow: StateFlow<Boolean> = loading.asStateFlow()
    val lastChecked: StateFlow<Long?> = inboxRepository.state()
        .map { it.checkedAtMs }
        .distinctUntilChanged()
        .stateIn(scope, SharingStarted.Eagerly, null)
    private val selectedIds = MutableStateFlow<Set<String>>(emptySet())
    val selectedIdsFlow: StateFlow<Set<String>> = selectedIds.asStateFlow()
    private val actionError = MutableStateFlow<String?>(null)
    /**
     * A detail is built only when exactly one id is selected, so zero or two selected ids give
     * null.
     */
    val selectionState: StateFlow<InboxDetailsModel?> = combine(
        inboxRepository.state(),
        selectedIds,
        actionError,
        lastRefreshMillis
    ) { value, ids, error, nowMillis ->
        ids.singleOrNull()?.let { buildDetail(it, value, nowMillis, null) }
    }.flowOn(Dispatchers.Default)
        .stateIn(scope, SharingStarted.Eagerly, null)
    /**
     * The lookup runs again only when the selected entry id changes, and mapLatest drops an
     * unfinished lookup if the selection moves on. An empty key list becomes null, so null covers
     * both "nothing selected" and "no keys".
     */
    val selectedKeys: StateFlow<Set<Long>?> = selectionState
        .map { it?.entry?.id }
        .distinctUntilChanged()
        .mapLatest { id ->
            id?.let { inboxRepository.followIds(it).toSet().takeIf { keys -> keys.isNotEmpty() } }
        }
        .flowOn(Dispatchers.Default)
        .stateIn(scope, SharingStarted.Eagerly, null)
    private val handleState = MutableStateFlow(HandleSettingsState())
    private val handleInput = MutableStateFlow("")
    val handleInputFlow: StateFlow<String> = handleInput.asStateFlow()
    /**
     * handle, host and signedOut always come from the repository and overwrite whatever
     * handleState holds, and draft mirrors the raw input text.
     */
    val handleStateFlow: StateFlow<HandleSettingsState> = combine(inboxRepository.state(), handleState, handleInput) { value, settings, host ->
        settings.copy(
            handle = value.handle,
            host = value.handleHost,
            signedOut = value.unavailable == InboxUnavailable.SignedOut,
            draft = host
        )
    }.flowOn(Dispatchers.Default)
        .stateIn(scope, SharingStarted.Eagerly, HandleSettingsState())
    private val checkingAll = MutableStateFlow(false)
    val checkingAllFlow: StateFlow<Boolean> = checkingAll.asStateFlow()
    private val selectedFollow = MutableStateFlow<FollowingRowModel?>(null)
    val selectedFollowFlow: StateFlow<FollowingRowModel?> = selectedFollow.asStateFlow()

    /**
     * Start point for range extension, set only by clicks made with checked false.
     */
    private var lastAnchorId: String? = null
    /**
     * Cancelled before a new lookup starts and whenever the dialog or panel closes.
     */
    internal var job: kotlinx.coroutines.Job? = null

    /**
     * The row list changes with the tab, so the old selection and anchor are dropped.
     */
    fun selectTab(tab: InboxTab) {
        selectedTab.value = tab
        clearSelection()
    }
    fun currentTimeMillis(): Long = clock.now().toEpochMilliseconds()
    fun refresh() {
        // The timestamp is set before the reload so rows are rebuilt against the new time.
        lastRefreshMillis.value = clock.now().toEpochMilliseconds()
        inboxRepository.refresh()
    }
    fun setFollowing(id: String, following: Boolean) {
        scope.launch {
            val ok = inboxRepository.setFollowing(id, following)
            if (!ok) reportFailure("Couldn’t save that change. Try again.")
        }
    }
    // checked extends from the last anchor, range toggles a single row.
    fun updateSelection(id: String, checked: Boolean, range: Boolean) {
        // Ids are flattened across sections in display order, and the indices below refer to this
        // list.
        val rows = uiState.value.sections.flatMap { section -> section.rows.map { it.id } }
        val anchor = lastAnchorId?.let { rows.indexOf(it).takeIf { index -> index >= 0 } }
        val index = rows.indexOf(id)
        selectedIds.value = when {
            checked && anchor != null && index >= 0 -> rows.subList(min(anchor, index), max(anchor, index) + 1).toSet()
            // Example: selection {a,c} with a range click on c gives {a}, and a range click on b
            // gives {a,b,c}.
            range -> if (selectedIds.value.contains(id)) selectedIds.value - id else selectedIds.value + id
            else -> setOf(id)
        }
        // Checked clicks leave the anchor alone, so repeated extensions all start from the same
        // row.
        if (!checked) lastAnchorId = id
        actionError.value = null
    }
    fun clearSelection() {
        selectedIds.value = emptySet()
        lastAnchorId = null
        actionError.value = null
    }
    fun setActionError(message: String?) {
        actionError.value = message
    }
    fun saveAnnotation(id: String, text: String) {
        actionError.value = null
        scope.launch {
            val ok = inboxRepository.saveAnnotation(id, text)
            if (!ok) reportFailure("Couldn’t save that change. Try again.")
        }
    }
    /**
     * Unlike saveAnnotation, this calls annotate directly and has no result to report.
     */
    fun persistAnnotation(id: String, text: String) {
        actionError.value = null
        inboxRepository.annotate(id, text)
    }
    fun dismissSelected() {
        // Each id launches its own write, so three failing ids produce three separate failure
        // messages.
        selectedIds.value.forEach(::dismissEntry)
    }
    fun markSelectedNew() {
        selectedIds.value.forEach(::markEntryNew)
    }
    fun dismissEntry(id: String) = setStatus(id, "dismissed")
    fun markEntryNew(id: String) = setStatus(id, "new")
    private fun setStatus(id: String, status: String) {
        scope.launch {
            val ok = inboxRepository.setStatus(id, status)
            if (!ok) reportFailure("Couldn’t save that change. Try again.")
        }
    }
    fun findEntry(id: String): InboxEntry? = inboxRepository.findEntry(id)
    suspend fun fetchFollowIds(id: String): List<Long> = inboxRepository.followIds(id)
    /**
     * Lookups run one after another, results are concatenated in input order, and duplicates are
     * kept.
     */
    suspend fun fetchAllFollowIds(ids: List<String>): List<Long> = ids.flatMap { inboxRepository.followIds(it) }
    fun createDraft(text: String = "") {
        // The panel is shown before the dialog opens. Non-blank text starts a lookup at once, as
        // if Enter had been pressed.
        showFollowingPanel()
        val value = inboxRepository.state().value
        val fediverse = followFlag.value
        draft.value = FollowDialogState(
            address = text,
            fediverse = fediverse,
            seenAs = value.handle?.address,
            handlesAvailable = value.handleHost != null
        )
        if (text.isNotBlank()) sendDraft(resolve = true)
    }
    fun closeDraft() {
        job?.cancel()
        draft.value = null
        // With existing follows the panel stays loaded behind the closed dialog.
        if (inboxRepository.state().value.follows.isEmpty()) {
            loading.value = false
        }
    }
    fun updateDraftText(text: String) {
        // Editing resets the phase to Idle and starts a lookup that is not marked as coming from
        // Enter.
        draft.update { it?.copy(address = text, phase = FollowState.Idle) }
        sendDraft(resolve = false)
    }
    fun sendDraft(resolve: Boolean) {
        job?.cancel()
        // The old lookup is cancelled even when this returns early. Example: "ab " trims to "ab",
        // which has length 2, so no new lookup starts.
        val trimmed = draft.value?.address?.trim()?.takeIf { it.length >= 4 } ?: return
        resolveFeed(trimmed, fromEnter = resolve)
    }
    fun selectDraftOption(url: String) {
        draft.update { state ->
            state?.copy(phase = (state.phase as? FollowState.Found)?.copy(selectedUrl = url) ?: state.phase)
        }
    }
    fun submitFollow() {
        val current = draft.value ?: return
        val found = current.phase as? FollowState.Found ?: return
        // Submission needs a Found phase and a selected URL that is still in the option list.
        // Otherwise the call is a no-op.
        val option = found.options.firstOrNull { it.url == found.selectedUrl } ?: return
        scope.launch {
            inboxRepository.follow(
                InboxFollowRequest(current.address.trim(), option.protocol, option.url, followFlag.value)
            ).onSuccess {
                // Success closes the dialog outright. A failure keeps it open with an error phase.
                draft.value = null
            }.onFailure { error ->
                val code = (error as? PlatformException)?.code ?: "unreachable"
                draft.update { it?.copy(phase = FollowState.Problem(InboxStrings.followErrorMessage(code, null), false)) }
            }
        }
    }
    fun setHandleInput(text: String) {
        handleInput.value = text
        handleState.update { it.copy(error = null) }
    }
    fun claimHandle() {
        // Example: " @Alice_1 " becomes "alice_1", which matches. "@" alone becomes empty and
        // fails the length rule.
        val handle = handleInput.value.trim().removePrefix("@").lowercase(Locale.ROOT)
        if (!HANDLE_REGEX.matches(handle)) {
            handleState.update { it.copy(error = InboxStrings.handleErrorMessage("invalid_handle")) }
            return
        }
        // saving stays true until the repository call succeeds or fails.
        handleState.update { it.copy(error = null, saving = true) }
        scope.launch {
            inboxRepository.claimHandle(handle)
                .onSuccess { claimed ->
                    handleInput.value = ""
                    handleState.update { it.copy(saving = false) }
                    // An open dialog then shows the newly claimed address.
                    draft.update { it?.copy(seenAs = claimed.address) }
                }
                .onFailure { error ->
                    handleState.update {
                        it.copy(
                            error = InboxStrings.handleErrorMessage((error as? PlatformException)?.code),
                            saving = false
                        )
                    }
                }
        }
    }
    fun expandDraft() {
        draft.update { it?.copy(choosingHandle = true) }
    }
    fun askDisableHandle() {
        handleState.update { it.copy(confirmingOff = true) }
    }
    fun cancelDisableHandle() {
        handleState.update { it.copy(confirmingOff = false) }
    }
    fun disableHandle() {
        handleState.update { it.copy(turningOff = true) }
        scope.launch {
            val ok = inboxRepository.disableHandle()
            // Success closes the confirmation, and failure keeps it open so the user can try
            // again.
            handleState.update { it.copy(confirmingOff = !ok, turningOff = false) }
            if (!ok) reportFailure("Couldn’t turn off the handle. Try again.")
        }
    }
    fun syncInbox() {
        // Unlike refresh, this leaves lastRefreshMillis unchanged.
        inboxRepository.refresh()
    }
    fun openFollowing() {
        // With no follows, the add dialog opens in place of the list.
        if (inboxRepository.state().value.follows.isEmpty()) {
            createDraft()
        } else {
            showFollowingPanel()
        }
    }
    private fun showFollowingPanel() {
        loading.value = true
        lastRefreshMillis.value = clock.now().toEpochMilliseconds()
    }
    fun closeFollowing() {
        job?.cancel()
        draft.value = null
        loading.value = false
    }
    /**
     * A second call while a check is running returns at once.
     */
    fun checkAllFollows() {
        if (checkingAll.value) return
        checkingAll.value = true
        scope.launch {
            val ok = inboxRepository.checkAllFollows()
            checkingAll.value = false
            // The timestamp moves after the check ends, whether it succeeded or not.
            lastRefreshMillis.value = clock.now().toEpochMilliseconds()
            if (!ok) reportFailure("Couldn’t check everything you follow. Try again.")
        }
    }
    fun muteFollow(id: String) {
        scope.launch {
            val ok = inboxRepository.mute(id)
            if (!ok) reportFailure("Couldn’t save that change. Try again.")
        }
    }
    fun selectFollow(id: String) {
        // Picks the row from the current list, and an unknown id clears the choice.
        selectedFollow.value = items.value.firstOrNull { it.id == id }
    }
    fun clearSelectedFollow() {
        selectedFollow.value = null
    }
    fun confirmRemoveFollow() {
        val follow = selectedFollow.value ?: return
        // The choice is cleared before the call, so the confirmation closes immediately.
        selectedFollow.value = null
        scope.launch {
            val ok = inboxRepository.unfollow(follow.id)
            if (!ok) reportFailure("Couldn’t save that change. Try again.")
        }
    }
    fun unmuteFollow(id: String) {
        scope.launch {
            val ok = inboxRepository.unmute(id)
            if (!ok) reportFailure("Couldn’t save that change. Try again.")
        }
    }
    private fun reportFailure(message: String) {
        feedbackRepository.submit(
            FeedbackMessage(
                id = "inbox-failed-" + clock.now().toEpochMilliseconds(),
                message = message,
                source = FeedbackIntent.Error,
                visual = true
            )
        )
    }

    private companion object {
        /**
         * Allows 1 to 30 lowercase letters, digits or underscores, checked after lowercasing and
         * removing the prefix.
         */
        val HANDLE_REGEX = Regex("^[a-z0-9_]{1,30}$")
    }
}
