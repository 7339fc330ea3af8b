package com.velnoro.app.ui.screens.sources.musicservers

import com.velnoro.p3.data.library.TagRepositoryImpl
import com.velnoro.p3.data.preferences.PreferenceFile
import com.velnoro.p3.data.preferences.SourceObserverImpl
import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.sources.SourceRepositoryImpl
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.sync.BackgroundSyncServiceImpl
import com.velnoro.p3.domain.sync.SyncServices
import com.velnoro.p3.platform.opensubsonic.OpenSubsonicClient
import com.velnoro.p3.platform.opensubsonic.OpenSubsonicConnectError
import com.velnoro.p3.platform.opensubsonic.OpenSubsonicProfile
import com.velnoro.p3.platform.opensubsonic.OpenSubsonicRepository
import com.velnoro.p3.platform.opensubsonic.OpenSubsonicSignInService
import com.velnoro.p3.platform.opensubsonic.SignedInAccountsMonitor
import com.velnoro.server.AppServerStub
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class MusicServerConnectTest {
    private val folder = Files.createTempDirectory("music-server").toFile()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val database = LibraryDatabase(File(folder, "library.db"))
    private val settings = PreferenceFile(File(folder, "preferences.json"))
    private val sources = SourceRepositoryImpl(database, scope)
    private val accounts = SignedInAccountsMonitor(settings)
    private val server = AppServerStub.start()
    private val viewModel = MusicServersViewModel(
        openSubsonicRepository = OpenSubsonicRepository(OpenSubsonicClient(), accounts, sources),
        openSubsonicAccountStore = accounts,
        sourceRepository = sources,
        trackRepository = TagRepositoryImpl(database),
        syncService = BackgroundSyncServiceImpl(sources, database, SyncServices(emptyList()), scope),
        settingsStore = SourceObserverImpl(database, settings),
        networkAvailable = MutableStateFlow(true),
        signInService = OpenSubsonicSignInService(),
    )

    @AfterTest
    fun close() {
        server.close()
        scope.cancel()
        database.close()
        folder.deleteRecursively()
    }

    private fun <T> awaitState(pick: (MusicServersScreenState) -> T?): T = runBlocking {
        withTimeout(30_000) { viewModel.uiState.first { pick(it) != null } }.let { pick(it)!! }
    }

    @Test
    fun aMusicServerIsFoundSignedInToAndBecomesASource() {
        server.musicServer.addUser("ann", "secret")
        viewModel.resetConnectForm()
        viewModel.onAddressChange(server.url)
        viewModel.submitServerConnect()
        val found = awaitState { state -> state.connect?.takeIf { it.step == MusicServerConnectStep.Details } }
        assertEquals(OpenSubsonicProfile.PersonalServer("navidrome"), found.server?.profile)

        viewModel.onUsernameChange("ann")
        viewModel.onOwnsLibraryChange(true)
        viewModel.submitDetails("wrong")
        assertEquals(OpenSubsonicConnectError.InvalidCredentials, awaitState { it.connect?.error })
        assertNull(accounts.accounts.value.firstOrNull())

        viewModel.submitDetails("secret")
        val row = awaitState { state -> state.servers.firstOrNull()?.takeIf { state.connect == null } }
        assertEquals(Source.OpenSubsonic(row.source.id, server.url, "ann"), row.source)
        assertEquals(true, row.signedIn)
        assertEquals(true, row.ownsLibrary)
        val stored = runBlocking { sources.getByType(SourceType.OpenSubsonic) }.single().source
        assertEquals(row.source, stored)
    }
}
