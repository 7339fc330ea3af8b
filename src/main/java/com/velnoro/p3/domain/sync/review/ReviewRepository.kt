package com.velnoro.p3.domain.sync.review

import com.velnoro.p3.data.preferences.PreferenceFile
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.TagKeys
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.core.TagSource
import com.velnoro.p3.domain.sync.merge.PlaylistChange
import com.velnoro.p3.domain.sync.merge.PlaylistChangeStatus
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.platform.sync.SyncState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** The differences the user chose not to sync, as the review of a sync reads them. */
interface ReviewStore {
    fun ignoredChangesFor(type: SourceType): List<IgnoredSyncChange>
}

/**
 * The ignored differences, kept in the settings file: a reviewed sync adds the user's new ignores
 * and drops those the user shows again; the settings list them per kind of source. The change
 * review reads here what each source's last sync reported as changed ([engine]'s
 * [SyncState.CancelledState]) and the lists made, renamed or removed in Tangle that wait for the
 * source's next sync ([tags]), and hands its plan to the sync that applies it.
 */
class ReviewRepository(
    private val settings: PreferenceFile,
    private val engine: () -> BackgroundSyncService? = { null },
    private val tags: () -> TagRepository? = { null },
) : ReviewStore {
    /** The lists that [source]'s last sync changed and that wait for the review. */
    fun reviewChanges(source: Source): Flow<ReviewChange> = flow {
        val reported = reported(source)
        reported.forEach { emit(it) }
        pendingLists(source).filter { tag -> reported.none { it.playlistId == tag.id } }.forEach { tag ->
            val status = when (tag.source) {
                is TagSource.PendingCreation -> PlaylistChangeStatus.Created
                is TagSource.PendingDeletion -> PlaylistChangeStatus.Removed
                else -> PlaylistChangeStatus.Renamed
            }
            emit(PlaylistChange(TagKeys.keyOf(tag), tag.name, playlistId = tag.id, status = status))
        }
    }

    /**
     * Applies [plan] to [source]: a list made in Tangle whose making is undone (a decision on the
     * whole list, without a track) is dropped, a removed one comes back; then the sync applies the
     * tracks' undone changes.
     */
    suspend fun applyPlan(source: Source, plan: ReviewPlan) {
        val repository = tags()
        val lists = plan.undoneChanges.filter { it.trackKey.isEmpty() }
        pendingLists(source).forEach { tag ->
            val undone = lists.firstOrNull { it.listKey == TagKeys.keyOf(tag) } ?: return@forEach
            when {
                tag.source is TagSource.PendingCreation && undone.kind == SyncChangeKind.Add -> repository?.discardPendingCreation(tag)
                tag.source is TagSource.PendingDeletion && undone.kind == SyncChangeKind.Remove -> repository?.restoreTag(tag)
            }
        }
        engine()?.start(source, plan)
    }

    /** The name of the list [tagIdAtSource] (its id at the source) in [source]'s review. */
    fun lookupByTag(source: Source, tagIdAtSource: String): ReviewOutcome =
        reported(source).firstOrNull { it.playlistId == tagIdAtSource }
            ?.let { ReviewOutcome.Success(it.playlistName) } ?: ReviewOutcome.Missing

    /** The name of the track whose change [decision] is, in [source]'s review. */
    fun lookupDecision(source: Source, decision: ReviewDecision): ReviewOutcome =
        reported(source).filter { it.localPlaylistId == decision.listKey }.flatMap { it.tracks }
            .firstOrNull { it.trackKey == decision.trackKey }?.title
            ?.let { ReviewOutcome.Success(it) } ?: ReviewOutcome.Missing

    private suspend fun pendingLists(source: Source) =
        tags()?.getAllTagsForSource(source)?.getOrNull().orEmpty().filter { it.source !is TagSource.Active }

    private fun reported(source: Source): List<ReviewChange> =
        (engine()?.syncStates?.value?.get(source) as? SyncState.CancelledState)?.playlists.orEmpty()

    override fun ignoredChangesFor(type: SourceType): List<IgnoredSyncChange> = read(settings[KEY]).filter { it.sourceType == type }

    fun changesFor(type: SourceType): Flow<List<IgnoredSyncChange>> =
        settings.observe(KEY).map { text -> read(text).filter { it.sourceType == type } }

    /** Adds [changes]; one with the id of a kept change replaces it. */
    fun ignore(changes: List<IgnoredSyncChange>) {
        if (changes.isEmpty()) return
        update { all -> all.filterNot { kept -> changes.any { it.id == kept.id } } + changes }
    }

    /** Drops the ignores with [ids], so their differences sync again. */
    fun undo(ids: Collection<String>) {
        if (ids.isEmpty()) return
        update { all -> all.filterNot { it.id in ids } }
    }

    private fun update(change: (List<IgnoredSyncChange>) -> List<IgnoredSyncChange>) = synchronized(this) {
        settings[KEY] = json.encodeToString(serializer, change(read(settings[KEY])))
    }

    private fun read(text: String?): List<IgnoredSyncChange> =
        text?.let { runCatching { json.decodeFromString(serializer, it) }.getOrNull() }.orEmpty()

    private companion object {
        const val KEY = "sync_ignored_changes"
        val serializer = ListSerializer(IgnoredSyncChange.serializer())
        val json = Json { ignoreUnknownKeys = true }
    }
}
