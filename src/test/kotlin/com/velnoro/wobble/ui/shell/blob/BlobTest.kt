package com.velnoro.wobble.ui.shell.blob

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.runComposeUiTest
import com.velnoro.app.ui.shell.library.TrackListHelpers
import com.velnoro.app.ui.shell.library.createLibraryColumns
import com.velnoro.p3.domain.core.Track2
import com.velnoro.p3.domain.core.TrackInfo
import com.velnoro.p3.ui.designsystem.TangleTheme
import com.velnoro.p3.ui.shell.library.TableRow
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals

@OptIn(ExperimentalTestApi::class)
class BlobTest {
    @Test
    fun thePlayingRowsArtworkIsTheDancingBlob() = runComposeUiTest {
        // The library table's row for the track that plays: its artwork gives way to the blob.
        val row = TrackListHelpers.buildTrackUiModel(
            Track2(7, emptyList(), TrackInfo("Alpha", emptyList(), bpm = 128f)), rowKey = "7", orderRank = null,
        )
        var playing by mutableStateOf(false)
        setContent { TangleTheme { TableRow(row, createLibraryColumns(), isSelected = false, isActive = true, isPlaying = playing) } }
        onNodeWithTag("library-dancing-blob-7", useUnmergedTree = true).assertDoesNotExist()
        // The dance never settles, so the test clock moves it on by hand.
        mainClock.autoAdvance = false
        playing = true
        mainClock.advanceTimeBy(100)
        // It moves: two moments of the dance are two pictures.
        val blob = onNodeWithTag("library-dancing-blob-7", useUnmergedTree = true)

        val first = blob.captureToImage().toPixelMap().buffer.toList()
        mainClock.advanceTimeBy(400)
        assertNotEquals(first, blob.captureToImage().toPixelMap().buffer.toList())
    }

    @Test
    fun theDanceFollowsTheTempo() {
        // A second of 120 bpm is two beats of dance; a fast song (180 bpm) is danced at half time.
        fun beatsAfterASecond(bpm: Float) = BlobAnimator(1).run {
            setBpm(bpm)
            setDancing(true)
            setEngaged(true)
            repeat(10) { step(0.1f) }
            pose.beat
        }
        assertEquals(2f, beatsAfterASecond(120f), 0.001f)
        assertEquals(1.5f, beatsAfterASecond(180f), 0.001f)
    }
}
