package com.velnoro.app.ui.shell.syncresolve

import com.velnoro.p3.domain.core.DeviceProfile
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceInfo
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.sync.SourceFilter
import com.velnoro.p3.domain.sync.review.IgnoredSyncChange
import com.velnoro.p3.domain.sync.review.ReviewDecision
import com.velnoro.p3.domain.sync.review.SyncChangeKind
import com.velnoro.p3.domain.sync.review.SyncChangeSide
import com.velnoro.p3.platform.sync.SyncState
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Clock

class SyncSourceRowsTest {
    private fun folder(id: Long, name: String) =
        Source.File.LocalFolder(id, name, Files.createTempDirectory(name).toFile().apply { deleteOnExit() }.path)

    @Test
    fun eachSyncStateShowsAsItsRowAndFoldersGroupUnderFiles() {
        val rock = folder(1, "rock")
        val jazz = folder(2, "jazz")
        val rekordbox = Source.Rekordbox(3)
        val spotify = Source.Spotify(4)
        val states = mapOf(
            rock to SyncState.Completed(rock, message = "Reading files", done = 50, total = 100),
            jazz to SyncState.FailedState(jazz, message = "Disk gone", done = 2, total = 5),
            rekordbox to SyncState.PausedState.DisconnectedState(rekordbox),
            spotify to SyncState.CancelledState(spotify),
        )
        val rows = buildItems(
            listOf(rock, jazz, rekordbox, spotify).associateWith { SourceInfo(it) }, states, emptySet(),
            Clock.System.now(), DeviceProfile.Desktop, true, false, null, SourceFilter(sourceIds = setOf(1, 4)),
        )
        // The music service is listed beside the folders and the desktop program's library.
        assertEquals(listOf("Files", "Rekordbox", "Spotify"), rows.map { it.name })
        val files = rows[0]
        assertEquals(SyncSourceStatus.Syncing to SyncSourceActionState.Syncing, files.status.status to files.actions)
        val (jazzRow, rockRow) = files.children
        assertEquals(SyncSourceStatus.Interrupted, jazzRow.status.status)
        assertEquals("Interrupted \u00b7 2 of 5 files", statusText(jazzRow.status))
        assertEquals(0.5f, rockRow.status.progress)
        assertEquals(SyncSourceActionState.AccountDisconnected, rows[1].actions)
    }

    @Test
    fun anIgnoredChangeCoversOnlyItsListAndWhatItNames() {
        val add = ReviewDecision("list-a", "7", SyncChangeSide.Platform, SyncChangeKind.Add)
        val wholeList = IgnoredSyncChange("1", SourceType.Spotify, "list-a")
        assertTrue(wholeList.matches(SourceType.Spotify, add))
        assertFalse(wholeList.matches(SourceType.Tidal, add))
        assertFalse(wholeList.matches(SourceType.Spotify, add.copy(listKey = "list-b")))
        val removesOfTrack = IgnoredSyncChange("2", SourceType.Spotify, "list-a", trackKey = "7", kind = SyncChangeKind.Remove)
        assertFalse(removesOfTrack.matches(SourceType.Spotify, add))
        assertTrue(removesOfTrack.matches(SourceType.Spotify, add.copy(kind = SyncChangeKind.Remove, side = SyncChangeSide.Tangle)))
    }
}
