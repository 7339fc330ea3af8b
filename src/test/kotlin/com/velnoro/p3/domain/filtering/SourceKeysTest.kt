package com.velnoro.p3.domain.filtering

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.filtering.SourceKeys.enumName
import com.velnoro.p3.domain.filtering.SourceKeys.isFileSource
import com.velnoro.p3.domain.filtering.SourceKeys.keyOf
import com.velnoro.p3.domain.filtering.SourceKeys.label
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SourceKeysTest {
    @Test
    fun sourceKeysNameTheTypeAndGiveEachMusicServerItsOwn() {
        val server = Source.OpenSubsonic(12, "https://music.example.org/", "me")
        val sources = listOf(Source.Spotify(1), server, Source.File.USB(3, "Stick", "/media/stick"), Source.Spotify(4))

        assertEquals(listOf("Spotify", "OpenSubsonic:12", "USB"), SourceKeys.keysOf(sources, includeFiles = true))
        assertEquals(listOf("Spotify", "OpenSubsonic:12"), SourceKeys.keysOf(sources, includeFiles = false))
        assertEquals(12L, SourceKeys.parseId(server.keyOf()))
        assertNull(SourceKeys.parseId("files"))
        // The sidebar reads a type back from a key with valueOf.
        assertEquals(SourceType.OpenSubsonic, SourceType.valueOf(server.keyOf().enumName()))
        assertEquals("Spotify CSV", SourceType.SpotifyCsv.keyOf().label())
        assertTrue("USB".isFileSource())
        assertFalse("Spotify".isFileSource())
        assertEquals("SpotifyCsv", SourceKeys.canonicalKey(" source:spotify-csv "))
        assertEquals("OpenSubsonic:12", SourceKeys.canonicalKey("opensubsonic:12"))
        assertEquals(SourceType.Rekordbox.entriesOfGroup(), sourceKeysForValue("rekordbox"))
        assertEquals(listOf("Discogs"), sourceKeysForValue("Discogs"))
    }

    private fun SourceType.entriesOfGroup() = SourceType.entries.filter { it.name.startsWith(name) }.map { it.name }
}
