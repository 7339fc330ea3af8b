/*
 * Runs the shared-playlist dialogs. It turns the repository's live share states into one nullable
 * dialog state and runs share, copy, confirm and join actions on the given scope, writing their
 * results back into that state. The dialog is a Content (share or manage), a PasteInvite or an
 * InviteResolved. updateSharedState and updateInvite change the state only while it is still the
 * expected kind (and, for invites, the same token), so a coroutine that finishes after the user
 * moved on leaves the newer dialog alone. Every join path ends in completeJoin, which consumes the
 * token, closes the matching dialog and emits the joined list's key on joinedListKeys.
 */
package com.velnoro.playlist.ui.shell.sharedplaylist

import com.velnoro.p3.api.sharedplaylist.SharedListKind
import com.velnoro.p3.api.sharedplaylist.SharedPlaylistInviteUrl
import com.velnoro.p3.api.sharedplaylist.SharedPlaylistMember
import com.velnoro.p3.api.sharedplaylist.SharedPlaylistRole
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.core.TagType
import com.velnoro.p3.domain.feedback.FeedbackIcon
import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackMessage
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.domain.sharedplaylist.OwnerListRef
import com.velnoro.p3.domain.sharedplaylist.SharedPlaylistInviteLinks
import com.velnoro.p3.domain.sharedplaylist.SharedPlaylistLocalState
import com.velnoro.p3.domain.sharedplaylist.SharedPlaylistRepository
import com.velnoro.p3.platform.auth.AuthState
import com.velnoro.p3.platform.auth.AuthStateSource
import com.velnoro.p3.platform.network.SharedPlaylistApiError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

/**
 * Every collector and action is launched on scope. The flows built with stateIn use
 * SharingStarted.Eagerly, so they start collecting during construction and run as long as scope
 * does.
 */
public class SharedPlaylistDialogViewModel(
    private val repository: SharedPlaylistRepository,
    private val inviteLinks: SharedPlaylistInviteLinks,
    private val authState: AuthStateSource,
    private val feedbackReporter: FeedbackSink,
    internal val scope: CoroutineScope,
) {
    /**
     * This is a set, so an id reported twice while still highlighted stays one entry. The first
     * timer to fire removes it. For example, an id reported at 0 ms and again at 1000 ms stops
     * being highlighted at 2500 ms.
     */
    internal val mutableHighlightedIds = MutableStateFlow<Set<Long>>(emptySet())
    public val highlightedIds: StateFlow<Set<Long>> = mutableHighlightedIds.asStateFlow()

    // The unshared tag whose share dialog is open.
    private var currentTag: Tag? = null

    /**
     * Null means no dialog is shown.
     */
    private val mutableDialogState = MutableStateFlow<SharedPlaylistDialogState?>(null)
    public val dialogState: StateFlow<SharedPlaylistDialogState?> = mutableDialogState.asStateFlow()

    // Keys of lists that were just joined, so the UI can open them.
    private val mutableJoinedListKeys = MutableSharedFlow<String>(extraBufferCapacity = 1)
    /**
     * The backing flow has no replay and one extra buffer slot, and completeJoin emits with
     * tryEmit. A key emitted with no collector is lost. A key emitted while a slow collector still
     * holds the previous one in the buffer is dropped instead of suspending the caller.
     */
    public val joinedListKeys: SharedFlow<String> = mutableJoinedListKeys.asSharedFlow()

    public val isSharingEnabled: StateFlow<Boolean> = repository.isSharingEnabled

    public val shareStateChanges: StateFlow<Map<String, SharedPlaylistLocalState>> =
        repository.shareStateChanges

    private val playlistRoles: StateFlow<Map<String, SharedPlaylistRole>> =
        repository.shareStateChanges
            .map { states -> states.mapValues { (_, state) -> state.role } }
            .stateIn(scope, SharingStarted.Eagerly, emptyMap())

    /**
     * This is an empty set until MemberIdsFlow first emits.
     */
    public val sharedListKeys: StateFlow<Set<String>> =
        MemberIdsFlow(repository.shareStateChanges, this).stateIn(scope, SharingStarted.Eagerly, emptySet())

    init {
        scope.launch {
            // Removal runs in its own child coroutine. Without it, the collector would sit in the
            // delay and not take the next id for HIGHLIGHT_DURATION.
            repository.sharedTagIds.collect { tagId ->
                mutableHighlightedIds.update { it + tagId }
                scope.launch {
                    delay(HIGHLIGHT_DURATION)
                    mutableHighlightedIds.update { it - tagId }
                }
            }
        }
        // Keeps an open share dialog in step with the live share state.
        scope.launch {
            repository.shareStateChanges.collect { states ->
                updateSharedState {
                    // This block runs only while a Content dialog is open. A not-yet-shared
                    // dialog, or one whose playlist has no state in the new map, is kept as it is.
                    // Otherwise the dialog is rebuilt from fresh state, and the UI-only fields are
                    // copied across so that a member update doesn't clear a busy flag, a pending
                    // confirmation or a shown error.
                    val state = states[playlistId]
                    if (needsShare || state == null) {
                        this
                    } else {
                        toDialogState(state).copy(
                            isBusy = isBusy,
                            linkCopied = linkCopied,
                            confirmation = confirmation,
                            message = message,
                            closeOnCancel = closeOnCancel,
                            useCollaborationLink = useCollaborationLink,
                        )
                    }
                }
            }
        }
        // A pending invite token is resolved once sharing is enabled.
        scope.launch {
            // filterNotNull runs before combine, so a cleared token never reaches it and the last
            // token is kept. With token "a" pending, sharing off emits null, and sharing turning
            // on later emits "a" again. The collector therefore sees nulls and repeated tokens.
            // resolveInvite ignores a token whose dialog is already shown.
            combine(inviteLinks.pendingToken.filterNotNull(), isSharingEnabled) { token, enabled ->
                token.takeIf { enabled }
            }.collect(InviteIdCollector(this@SharedPlaylistDialogViewModel))
        }
    }

    public fun buildShareMenuItem(tag: Tag?): MenuEntry? {
        // Returns no entry when there is no tag, sharing is off, or the repository says the tag
        // can't be shared.
        if (tag == null || !isSharingEnabled.value || !repository.isTagShareable(tag)) return null
        val isShared = repository.shareStateFor(tag) != null
        val menuLabel =
            when {
                isShared -> "Sharing…"
                tag.type == TagType.Tag -> "Share tag…"
                else -> "Share playlist…"
            }
        return MenuEntry(menuLabel, isShared)
    }

    /**
     * True for keys that don't match any shared list and for lists the user owns. False only when
     * the user is a member.
     */
    public fun canRename(key: String): Boolean = renameBlockReason(key) == null

    /** Why the list behind [key] can't be renamed, or null when it can: only members are blocked. */
    public fun renameBlockReason(key: String): String? {
        // Finds the playlist by recomputing sharedKey for every local share state, one pass per
        // call.
        val playlistId = sharedPlaylistIdOf(key) ?: return null
        val state = repository.shareStateChanges.value[playlistId] ?: return null
        if (state.role != SharedPlaylistRole.MEMBER) return null
        return "Only ${state.ownerName()} can rename this shared playlist."
    }

    public fun buildShareSheet(tag: Tag?): ShareAction? {
        if (tag == null || !isSharingEnabled.value || !repository.isTagShareable(tag)) return null
        // An unshared tag offers a plain share. A shared one offers its link and a member-count
        // label, for example "3 members" for three members, or "Only you so far" for zero or one.
        val state = repository.shareStateFor(tag) ?: return ShareAction.Share
        return ShareAction.CopyLink(
            inviteUrl = state.inviteUrl,
            membersLabel = state.members.memberCountLabel(),
            isOwner = state.role == SharedPlaylistRole.OWNER,
            isTag = tag.type == TagType.Tag,
        )
    }

    /** Opens the detail dialog straight at [confirmation]; cancelling it closes the dialog. */
    public fun showConfirmation(
        tag: Tag,
        confirmation: SharedPlaylistDialogState.Confirmation,
    ) {
        // Does nothing for a tag with no share state. closeOnCancel makes setConfirmation(null)
        // close the whole dialog instead of falling back to the manage view.
        val state = repository.shareStateFor(tag) ?: return
        mutableDialogState.value = toDialogState(state).copy(confirmation = confirmation, closeOnCancel = true)
    }

    public fun buildSharedPlaylistInfo(tag: Tag?): SharedListInfo? {
        if (tag == null) return null
        val state = repository.shareStateFor(tag) ?: return null
        val kindWord = if (tag.type == TagType.Tag) "Shared tag" else "Shared playlist"
        val nounLabel = if (tag.type == TagType.Tag) "tag" else "playlist"
        return when (state.role) {
            SharedPlaylistRole.OWNER -> {
                // This is the member count minus one, clamped at zero. Four members give "3
                // others", two give "1 other", and one or none give the no-one-joined text.
                val others = (state.members.size - 1).coerceAtLeast(0)
                SharedListInfo(
                    title = kindWord,
                    summary =
                        if (others <= 0) {
                            "No one has joined yet. Copy the link to invite people."
                        } else {
                            "You shared this $nounLabel with $others other${if (others == 1) "" else "s"}."
                        },
                    details =
                        if (state.collaborative) {
                            "Collaboration is on. Changes anyone makes show up for everyone within seconds."
                        } else {
                            "Only you can edit it. Your changes show up for everyone within seconds."
                        },
                )
            }

            SharedPlaylistRole.MEMBER -> {
                val owner = state.ownerName()
                // A member's text depends only on canEdit. The collaborative flag is used only in
                // the owner's details.
                if (state.canEdit) {
                    SharedListInfo(
                        title = kindWord,
                        summary = "Shared by $owner. You can ${SharedListText.kindLabel(tag.type == TagType.Tag)}.",
                        details =
                            "Only $owner can rename it. Leaving removes it from your library; its tracks stay.",
                    )
                } else {
                    SharedListInfo(
                        title = kindWord,
                        summary = "Shared by $owner. You follow it and see their changes as they happen.",
                        details =
                            "Only collaborators can edit it. Leaving removes it from your library; its tracks stay.",
                    )
                }
            }
        }
    }

    public fun buildDetails(tag: Tag?): SharedListSummary? {
        // Unlike buildSharedPlaylistInfo, this returns null while sharing is disabled, even for a
        // shared tag.
        if (!isSharingEnabled.value) return null
        if (tag == null) return null
        val state = repository.shareStateFor(tag) ?: return null
        return SharedListSummary(
            isOwner = state.role == SharedPlaylistRole.OWNER,
            isTag = tag.type == TagType.Tag,
            ownerName = state.ownerName(),
            memberNames =
                state.members
                    .sortedByDescending { it.role == SharedPlaylistRole.OWNER }
                    .map { it.name ?: "Tangle user" },
            inviteUrl = state.inviteUrl,
            canEdit = state.canEdit,
        )
    }

    /**
     * Null when the tag is null or has no share state.
     */
    public fun playlistIdFor(tag: Tag?): String? = tag?.let { repository.shareStateFor(it) }?.playlistId

    public fun confirmationMessage(tag: Tag?): String? =
        when (tag?.let { repository.shareStateFor(it) }?.role) {
            SharedPlaylistRole.OWNER ->
                "This stops sharing and removes it. Everyone else keeps their own copy."

            SharedPlaylistRole.MEMBER ->
                "You'll leave this shared list. Its tracks stay in your library."

            // Covers both a null tag and an unshared one.
            null -> null
        }

    public suspend fun checkShareable(tag: Tag): Boolean = repository.checkShareable(tag)

    /**
     * Opens the share dialog for [tag]: from its live share state when shared, otherwise
     * as a not-yet-shared list, with the sign-in lead-in when there is no sharing session.
     */
    public fun openDialog(tag: Tag) {
        // A shared list opens from its live state and leaves currentTag alone.
        val state = repository.shareStateFor(tag)
        if (state != null) {
            mutableDialogState.value = toDialogState(state)
            return
        }
        // currentTag is stored because runAction shares this tag later, when the user first copies
        // or shares the link.
        currentTag = tag
        val leadIn = signInMessage()
        mutableDialogState.value =
            SharedPlaylistDialogState.Content(
                playlistId = tag.id,
                name = tag.name,
                isOwner = true,
                inviteUrl = null,
                members = emptyList(),
                message = if (repository.sharingSession.value == null) leadIn else null,
                needsShare = true,
                isTag = tag.type == TagType.Tag,
            )
    }

    public fun setUseCollaborationLink(enabled: Boolean) {
        updateSharedState {
            // The choice sticks only when the content reports a collaboration link as available.
            // linkCopied is reset so a copied mark never refers to the other link.
            copy(linkCopied = false, useCollaborationLink = enabled && collaborationLinkAvailable)
        }
    }

    public fun copyLink(copyToClipboard: suspend (String) -> Unit) {
        // Passes SelectionToggler's invoke, built from copyToClipboard and this view model, as the
        // action. The copy flag makes runAction set linkCopied after it completes.
        runAction(isCopy = true, SelectionToggler(copyToClipboard, this)::invoke)
    }

    public fun shareLink(share: suspend (String) -> Unit) {
        // The collaboration flag is ignored when sharing.
        runAction(isCopy = false) { url, _ -> share(url) }
    }

    /**
     * Hands the dialog's link to [action]. A list that isn't shared yet is shared first, and
     * an owner asking for a collaboration link that doesn't exist yet gets one created first.
     */
    private fun runAction(
        isCopy: Boolean,
        action: suspend (url: String, isCollaborationLink: Boolean) -> Unit,
    ) {
        val content = mutableDialogState.value as? SharedPlaylistDialogState.Content ?: return
        // Stops a second share or enableCollaboration while one is in flight.
        if (content.isBusy) return
        val useCollaborationLink = content.useCollaborationLink && content.collaborationLinkAvailable
        // A collaboration link counts only if it was chosen and is still available. Otherwise the
        // invite URL is used.
        val url = if (useCollaborationLink) content.collaborationUrl else content.inviteUrl
        // A list that isn't shared yet has no usable URL, even if one is set.
        val existingUrl = if (!content.needsShare) url else null
        // An existing URL is handed over straight away, without the busy flag or a repository
        // call.
        if (existingUrl != null) {
            scope.launch {
                action(existingUrl, useCollaborationLink)
                if (isCopy) updateSharedState { copy(linkCopied = true) }
            }
            return
        }
        // On an unshared dialog, any shown message (the sign-in lead-in or an earlier error)
        // blocks sharing.
        if (content.needsShare && content.message != null) return
        // A shared list without a usable URL goes on only when an owner asked for a collaboration
        // link, which enableCollaboration then creates. Every other case returns without acting.
        if (!content.needsShare && (!useCollaborationLink || !content.isOwner)) return
        // The tag is read before launching, because dismissDialog clears currentTag.
        val tag = currentTag
        // Set before launching so the UI shows progress and repeat taps hit the isBusy guard.
        updateSharedState { copy(isBusy = true, message = null) }
        scope.launch {
            val result =
                if (content.needsShare) {
                    repository.share(tag ?: return@launch)
                } else {
                    repository.enableCollaboration(content.playlistId)
                }
            result
                .onSuccess { state ->
                    currentTag = null
                    // Replaces the dialog outright with content built from the returned state,
                    // keeping only the link choice. needsShare is dropped, and isBusy is not
                    // copied over.
                    mutableDialogState.value =
                        toDialogState(state).copy(useCollaborationLink = useCollaborationLink)
                    val sharedUrl = if (useCollaborationLink) state.collaborationUrl else state.inviteUrl
                    // If the returned state lacks the requested URL, the dialog updates but no
                    // action runs.
                    if (sharedUrl != null) {
                        action(sharedUrl, useCollaborationLink)
                        if (isCopy) updateSharedState { copy(linkCopied = true) }
                    }
                }.onFailure { error ->
                    updateSharedState { copy(isBusy = false, message = errorMessage(error)) }
                }
        }
    }

    public fun onInviteLinkCopied() {
        // Both copy notices report under the same key, copy_link.
        showCopyFeedback("Copied invite link")
    }

    public fun onCollaboratorLinkCopied() {
        showCopyFeedback("Copied collaborator link")
    }

    private fun showCopyFeedback(message: String) {
        feedbackReporter.report(
            FeedbackMessage(
                key = "copy_link",
                message = message,
                isError = false,
                announce = true,
                intent = FeedbackIntent.Success,
                icon = FeedbackIcon.Copy,
            ),
        )
    }

    public fun openPasteInvite() {
        // Replaces whatever dialog was open.
        mutableDialogState.value = SharedPlaylistDialogState.PasteInvite()
    }

    public fun updatePastedLink(link: String) {
        // Applies only while the paste dialog is open. Each edit clears the previous error.
        mutableDialogState.update { current ->
            (current as? SharedPlaylistDialogState.PasteInvite)?.copy(link = link, error = null) ?: current
        }
    }

    public fun submitPastedLink() {
        val state = mutableDialogState.value as? SharedPlaylistDialogState.PasteInvite ?: return
        // An accepted link leaves this dialog open. completeJoin later closes a PasteInvite dialog
        // when the join finishes.
        if (!inviteLinks.offer(state.link)) {
            mutableDialogState.value = state.copy(error = "That doesn't look like a Tangle invite link.")
        }
    }

    public fun markLinkCopied() {
        updateSharedState { copy(linkCopied = true) }
    }

    public fun setConfirmation(confirmation: SharedPlaylistDialogState.Confirmation?) {
        val current = mutableDialogState.value as? SharedPlaylistDialogState.Content
        // Cancelling a confirmation opened through showConfirmation closes the dialog. Any other
        // change sets or clears the confirmation and clears the message.
        if (confirmation == null && current?.closeOnCancel == true) {
            mutableDialogState.value = null
            return
        }
        updateSharedState { copy(confirmation = confirmation, message = null) }
    }

    public fun runConfirmation() {
        val content = mutableDialogState.value as? SharedPlaylistDialogState.Content ?: return
        // Needs a pending confirmation. The confirmation and playlist id are captured before
        // launching.
        val confirmation = content.confirmation ?: return
        updateSharedState { copy(isBusy = true, message = null) }
        scope.launch {
            repository
                .confirm(confirmation, content.playlistId)
                .onSuccess { mutableDialogState.value = null }
                .onFailure { error ->
                    updateSharedState { copy(isBusy = false, message = errorMessage(error)) }
                }
        }
    }

    public fun acceptInvite() {
        val state = mutableDialogState.value as? SharedPlaylistDialogState.InviteResolved ?: return
        val preview = state.preview
        // A preview that already marks the user as a member skips the network join.
        if (preview != null && preview.alreadyMember) {
            completeJoin(state.token, preview.playlistId, preview.kind)
            return
        }
        mutableDialogState.value = state.copy(isJoining = true, error = null)
        scope.launch {
            repository
                .join(state.token)
                .onSuccess { playlistId ->
                    completeJoin(state.token, playlistId, state.preview?.kind ?: SharedListKind.PLAYLIST)
                }.onFailure { error ->
                    mutableDialogState.value = state.copy(isJoining = false, error = errorMessage(error))
                }
        }
    }

    public fun dismissDialog() {
        currentTag = null
        (mutableDialogState.value as? SharedPlaylistDialogState.InviteResolved)?.let {
            inviteLinks.consume(it.token)
        }
        mutableDialogState.value = null
    }

    /**
     * Shows the join dialog for [token]. Waits for sign-in, then briefly for the sharing
     * session, before asking the server for the invite preview.
     */
    internal fun resolveInvite(token: String) {
        val current = mutableDialogState.value
        // Stops the same invite from restarting while its dialog is already shown.
        if (current is SharedPlaylistDialogState.InviteResolved && current.token == token) return
        if (joinExisting(token)) return

        // The join dialog appears at once with only the token. Later steps fill it in through
        // updateInvite.
        mutableDialogState.value = SharedPlaylistDialogState.InviteResolved(token)

        scope.launch {
            if (authState.state.value !is AuthState.SignedIn) {
                // Waits with no time limit until the user is signed in.
                authState.state.first { it is AuthState.SignedIn }
            }
            // Once signed in, waits at most SESSION_WAIT_TIMEOUT for a sharing session. On
            // timeout, withTimeoutOrNull returns null and the code goes on.
            if (repository.sharingSession.value == null && authState.state.value is AuthState.SignedIn) {
                withTimeoutOrNull(SESSION_WAIT_TIMEOUT) {
                    repository.sharingSession.first { it != null }
                }
            }
            // Checks again, since the share states may have filled in during the waits.
            if (joinExisting(token)) return@launch
            if (repository.sharingSession.value == null) {
                // Still no session: the dialog asks for sign-in. signInMessage picks the
                // subscription text when the user is already signed in.
                updateInvite(token) { it.copy(isJoining = false, error = signInMessage(), requiresSignIn = true) }
                return@launch
            }
            repository
                .previewInvite(token)
                .onSuccess { preview ->
                    if (preview.alreadyMember) {
                        completeJoin(token, preview.playlistId, preview.kind)
                    } else {
                        // updateInvite drops this preview if the dialog was dismissed or now shows
                        // another token.
                        updateInvite(token) { it.copy(preview = preview, isJoining = false) }
                    }
                }.onFailure { error ->
                    updateInvite(token) { it.copy(isJoining = false, error = errorMessage(error)) }
                }
        }
    }

    /** Completes the join right away when [token] belongs to a list that is already shared locally. */
    private fun joinExisting(token: String): Boolean {
        // Matches the token against both the invite and collaboration URLs of every local shared
        // list. The first match wins.
        val local =
            repository
                .shareStateChanges
                .value
                .values
                .firstOrNull { state ->
                    listOfNotNull(state.inviteUrl, state.collaborationUrl)
                        .any { url -> SharedPlaylistInviteUrl.tokenOf(url) == token }
                }
                ?: return false
        completeJoin(
            token = token,
            playlistId = local.playlistId,
            kind = local.kind,
        )
        return true
    }

    private fun completeJoin(
        token: String,
        playlistId: String,
        kind: SharedListKind,
    ) {
        // The token is consumed before the dialog closes, whether or not a dialog is showing.
        inviteLinks.consume(token)
        mutableDialogState.update { current ->
            val isThisInvite =
                current is SharedPlaylistDialogState.InviteResolved && current.token == token
            // Closes only this invite's dialog or a paste dialog. Any other dialog, such as one
            // for a different token, stays open.
            if (!isThisInvite && current !is SharedPlaylistDialogState.PasteInvite) current else null
        }
        val state = repository.shareStateChanges.value[playlistId]
        // Uses the local state's key when the list is known locally. Otherwise the key is built
        // from the playlist id and kind.
        val key = state?.let { sharedKey(it) } ?: buildTangleSourceChildKey(playlistId, kind)
        mutableJoinedListKeys.tryEmit(key)
    }

    private fun signInMessage(): String =
        if (authState.state.value is AuthState.SignedIn) {
            "Shared playlists need a Tangle subscription. " +
                "Subscribe in Settings to join and share playlists."
        } else {
            "Sign in to your Tangle account to join and share playlists."
        }

    private fun errorMessage(e: Throwable): String {
        val reason =
            (e as? SharedPlaylistApiError)?.reason
                ?: return "Something went wrong. Check your connection and try again."
        return when (reason) {
            "read_only" -> "Only collaborators can change this playlist."
            "wrong_environment" -> "This invite is for a different Tangle environment."
            "upgrade_required" ->
                "Shared playlists need a Tangle subscription. Subscribe in Settings to continue."

            "invalid_invite" ->
                "This invite link is no longer valid."

            "too_many_members" ->
                "This playlist has reached its member limit."

            "playlist_full" ->
                "This playlist is full."

            "playlist_stopped", "not_found" ->
                "This playlist is no longer shared."

            "not_owner" ->
                "Only the person who shared this playlist can do that."

            "shared_playlists_disabled" ->
                "Shared playlists aren't available right now."

            else -> "Something went wrong. Check your connection and try again."
        }
    }

    private fun updateSharedState(
        transform: SharedPlaylistDialogState.Content.() -> SharedPlaylistDialogState.Content,
    ) {
        mutableDialogState.update { current ->
            (current as? SharedPlaylistDialogState.Content)?.transform() ?: current
        }
    }

    private fun updateInvite(
        token: String,
        transform: (SharedPlaylistDialogState.InviteResolved) -> SharedPlaylistDialogState.InviteResolved,
    ) {
        // Changes the invite dialog only while it still shows [token]. A result for token "a"
        // arriving after "b" opened is dropped.
        mutableDialogState.update { current ->
            (current as? SharedPlaylistDialogState.InviteResolved)
                ?.takeIf { it.token == token }
                ?.let(transform)
                ?: current
        }
    }

    private fun List<SharedPlaylistMember>.memberCountLabel(): String =
        when {
            // Zero or one member reads "Only you so far". Two reads "2 members".
            size <= 1 -> "Only you so far"
            else -> "$size members"
        }

    private fun SharedPlaylistLocalState.ownerName(): String =
        members.firstOrNull { it.role == SharedPlaylistRole.OWNER }?.name ?: "Tangle user"

    /** The library key of a shared list: its owner's source list when known, else its playlist id. */
    internal fun sharedKey(state: SharedPlaylistLocalState): String {
        // When parsing gives no ref, the key comes from the playlist id and kind. Otherwise it is
        // built from the ref's first part's name, the local source id (0 when absent), the ref's
        // second part and the kind.
        val ownerRef = state.ownerListRef?.let { OwnerListRef.parse(it) }
        return if (ownerRef == null) {
            buildTangleSourceChildKey(state.playlistId, state.kind)
        } else {
            buildSourceChildKey(ownerRef.first.name, state.localSourceId ?: 0L, ownerRef.second, state.kind)
        }
    }

    /** The playlist id of the shared list whose key (as [sharedKey] gives it) is [key]. */
    private fun sharedPlaylistIdOf(key: String): String? =
        repository.shareStateChanges.value.values.firstOrNull { sharedKey(it) == key }?.playlistId

    /**
     * Sets only the fields taken from the share state. Callers that need busy, copied,
     * confirmation or message copy them in afterwards, as the init collector does.
     */
    private fun toDialogState(state: SharedPlaylistLocalState): SharedPlaylistDialogState.Content =
        SharedPlaylistDialogState.Content(
            playlistId = state.playlistId,
            name = state.name,
            isOwner = state.role == SharedPlaylistRole.OWNER,
            inviteUrl = state.inviteUrl,
            members =
                state.members
                    .sortedByDescending { it.role == SharedPlaylistRole.OWNER }
                    .map { member ->
                        ManageMember(
                            member.name ?: "Tangle user",
                            member.role == SharedPlaylistRole.OWNER,
                            member.collaborator,
                        )
                    },
            collaborative = state.collaborative,
            collaborationUrl = state.collaborationUrl,
            canEdit = state.canEdit,
            isTag = state.kind == SharedListKind.TAG,
        )

    public companion object {
        // How long a newly shared tag id stays in highlightedIds.
        internal val HIGHLIGHT_DURATION = 2500.milliseconds
        // The longest resolveInvite waits for a sharing session after sign-in.
        private val SESSION_WAIT_TIMEOUT = 5.seconds
    }
}
