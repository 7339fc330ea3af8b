package com.velnoro.player.ui.components

import com.velnoro.p3.data.room.DatabaseLocation
import com.velnoro.p3.domain.playback.browsersession.BrowseOrder
import com.velnoro.p3.domain.playback.browsersession.BrowserSession
import com.velnoro.p3.playback.playbackDefinitions
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

class BrowserSessionStoreTest {
    @Test
    fun aSavedBrowserSessionKeepsTheOtherServicesAndSignsThePlayersIn() {
        val dataFolder = Files.createTempDirectory("session").toFile()
        System.setProperty(DatabaseLocation.DATA_DIR_PROPERTY, dataFolder.path)
        val koin = startKoin { modules(playbackDefinitions) }.koin
        try {
            runBlocking {
                persistSession("""{"spotify":{"sp_dc":"a"}}""")
                persistSession("""{"tidal":{"token":"b"},"spotify":{"sp_dc":"c"}}""")
            }
            val session = koin.get<BrowserSession>()
            assertTrue(session.isAvailable("spotify") && session.isAvailable("tidal"))
            val saved = koin.get<BrowseOrder>().state().current().associate { it.service to it.json }
            assertEquals(mapOf("tidal" to """{"token":"b"}""", "spotify" to """{"sp_dc":"c"}"""), saved)
        } finally {
            stopKoin()
            System.clearProperty(DatabaseLocation.DATA_DIR_PROPERTY)
            dataFolder.deleteRecursively()
        }
    }
}
