/*
 * Holds references, all passed through the constructor, to a tag repository, the filter and search
 * bindings, a filter state holder, the track list view model, and the queue, capture, shared
 * playlist, invite link, sync and play-on objects. Its only other member is a private companion
 * holding one Source value.
 */
package com.velnoro.p3.wiring

import com.velnoro.p3.domain.capture.CaptureRecorder
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.sharedplaylist.SharedPlaylistInviteLinks
import com.velnoro.p3.domain.sharedplaylist.SharedPlaylistRepository
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.playback.queue.PlaybackQueueController
import com.velnoro.app.ui.screens.tracks.TrackListViewModel
import com.velnoro.p3.playback.playon.PlayOnController
import com.velnoro.p3.ui.filterstate.FilterStateHolder

class BackgroundWiring(
    private val preferences: TagRepository,
    private val filterBinding: FilterBinding,
    private val searchBinding: SearchBinding,
    private val theme: FilterStateHolder,
    private val tracksState: TrackListViewModel,
    private val queueController: PlaybackQueueController,
    private val captureRepository: CaptureRecorder,
    private val sharedPlaylists: SharedPlaylistRepository,
    private val sharedPlaylistLinks: SharedPlaylistInviteLinks,
    private val syncService: BackgroundSyncService,
    private val playbackEngine: PlayOnController,
) {
    private companion object {
        /**
         * Created once with the companion and shared by every instance; its id is zero.
         */
        private val placeholderSource: Source = Source.Tangle(id = 0)
    }

}
