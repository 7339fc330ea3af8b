package com.velnoro.app.ui.shell.onboarding

import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.velnoro.app.App
import com.velnoro.p3.api.sync.CloudLibraryApi
import com.velnoro.p3.platform.auth.AuthSession
import com.velnoro.p3.ui.shell.branding.sauceboss.ProvideSauceBossCardMotion
import com.velnoro.p3.ui.testtags.TestTags
import com.velnoro.p3.data.preferences.PreferenceFile
import com.velnoro.p3.data.room.DatabaseLocation
import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.entities.TrackEntity
import com.velnoro.p3.di.analyticsModule
import com.velnoro.p3.di.coreModule
import com.velnoro.p3.di.dataModule
import com.velnoro.p3.di.databaseModule
import com.velnoro.p3.di.domainModule
import com.velnoro.p3.di.initKoin
import com.velnoro.p3.di.integrationsModule
import com.velnoro.p3.di.networkModule
import com.velnoro.p3.di.platformModule
import com.velnoro.p3.di.playbackModule
import com.velnoro.p3.di.syncModule
import com.velnoro.p3.di.uiModule
import com.velnoro.p3.di.updateModule
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.core.SourceRepository
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.sync.BackgroundSyncService
import com.velnoro.p3.platform.itunes.ITunesLibraryAccess
import com.velnoro.server.AppServerStub
import com.velnoro.server.ServicePlaylist
import com.velnoro.server.ServiceTrack
import com.velnoro.tangle.platform.PlatformInfo
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.file.Files
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module

@OptIn(ExperimentalTestApi::class)
class OnboardingTest {
    private val dataFolder = Files.createTempDirectory("onboarding").toFile()
    private val music = File(dataFolder, "music").apply { mkdirs() }
    private val koin = run {
        System.setProperty(DatabaseLocation.DATA_DIR_PROPERTY, dataFolder.path)
        initKoin(
            coreModule, module { single(named("appVersion")) { "test" } }, databaseModule, dataModule,
            domainModule, playbackModule, syncModule, platformModule, networkModule, integrationsModule,
            analyticsModule, updateModule, uiModule,
        ).koin
    }

    @AfterTest
    fun stop() {
        runBlocking { koin.get<CoroutineScope>(named("AppScope")).coroutineContext.job.cancelAndJoin() }
        koin.getOrNull<LibraryDatabase>()?.close()
        stopKoin()
        System.clearProperty(DatabaseLocation.DATA_DIR_PROPERTY)
        dataFolder.deleteRecursively()
    }

    @Test
    fun aNewUserConnectsAFolderOnTheOnboardingsPagesAndItsLastPageOpensTheLibraryAndIsRemembered() = runComposeUiTest {
        AudioSystem.write(
            AudioInputStream(ByteArrayInputStream(ByteArray(16_000)), AudioFormat(8000f, 16, 1, true, false), 8000L),
            AudioFileFormat.Type.WAVE, File(music, "Alpha.wav"),
        )
        setContent { App(null, {}, {}) }

        // An empty data folder is a new user: the onboarding's welcome shows, not the Library.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("ui-shell:onboarding:source-card:Files").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(onAllNodesWithText("Primary browsing and organization workspace.").fetchSemanticsNodes().isEmpty())
        onNodeWithTag("ui-shell:onboarding:source-card:Files").performClick()
        onNodeWithTag("ui-shell:onboarding:continue").performClick()
        // Back leads to the welcome again, the choice kept.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("ui-shell:onboarding:back").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("ui-shell:onboarding:back").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("ui-shell:onboarding:skip").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("ui-shell:onboarding:continue").performClick()

        // On the folders' page, the folder the picker hands on becomes a folder source, which syncs.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("ui-shell:onboarding:add-folder").fetchSemanticsNodes().isNotEmpty() }
        koin.get<OnboardingViewModel2>().addFileFolders(listOf(music.canonicalPath))
        waitUntil(timeoutMillis = 30_000) { koin.get<LibraryDatabase>().trackDao.getLibraryTracks().isNotEmpty() }
        onNodeWithTag("ui-shell:onboarding:continue").performClick()

        // The last page counts the library's tracks and opens the Library.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Synced").fetchSemanticsNodes().isNotEmpty() }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithContentDescription("1 TRACKS IN YOUR LIBRARY").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("ui-shell:onboarding:finish").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Primary browsing and organization workspace.").fetchSemanticsNodes().isNotEmpty() }
        // The shell takes the focus, so its shortcuts work without a click.
        onNodeWithTag("ui-shell:shell").assertIsFocused()
        assertTrue(koin.get<PreferencesRepository>().isOnboardingCompleted())
    }

    @Test
    fun theBandcampPageLooksTheUsernameUpAndConnectsTheAccountWhoseCollectionSyncs() = runComposeUiTest {
        val server = AppServerStub.start()
        server.serviceAccounts.add("bandcamp", "bc-cookie", "annfan")
        System.setProperty("bandcamp.api.url", "${server.url}/bandcamp")
        // The cookie Bandcamp's sign-in in the browser returns.
        System.setProperty("bandcamp.token", "bc-cookie")
        try {
            setContent { App(null, {}, {}) }
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("ui-shell:onboarding:source-card:Bandcamp").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithTag("ui-shell:onboarding:source-card:Bandcamp").performClick()
            onNodeWithTag("ui-shell:onboarding:continue").performClick()
            fun lookUp(name: String) {
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithContentDescription("Bandcamp username").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithContentDescription("Bandcamp username").performTextReplacement(name)
                onNodeWithText("Import").performClick()
            }
            lookUp("nobody")
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Username doesn't exist.").fetchSemanticsNodes().isNotEmpty() }
            lookUp("annfan")
            waitUntil(timeoutMillis = 10_000) { koin.get<PlatformInfo>().username() == "annfan" }
            // The account signed in, its source is made and its collection synced.
            waitUntil(timeoutMillis = 10_000) { runBlocking { koin.get<SourceRepository>().getByType(SourceType.Bandcamp) }.any { it.lastSuccessfulSyncAt != null } }
        } finally {
            System.clearProperty("bandcamp.token")
            System.clearProperty("bandcamp.api.url")
            server.close()
        }
    }

    @Test
    fun aMusicServiceChosenOnTheOnboardingSignsInAndItsListsCountOnTheLastPageBeforeTheLibraryOpens() = runComposeUiTest {
        val server = AppServerStub.start()
        server.serviceAccounts.add("youtube", "yt-token", "Ann")
        server.serviceAccounts.addTrack("youtube", ServiceTrack("y1", "Alpha", "Ann's band"))
        server.serviceAccounts.addPlaylist("youtube", "yt-token", ServicePlaylist("p1", "Road trip", listOf("y1")))
        System.setProperty("youtube.api.url", "${server.url}/youtube")
        // The token the browser's sign-in would give.
        System.setProperty("youtube.token", "yt-token")
        try {
            setContent { App(null, {}, {}) }
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("ui-shell:onboarding:source-card:YouTube").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithTag("ui-shell:onboarding:source-card:YouTube").performClick()
            onNodeWithTag("ui-shell:onboarding:continue").performClick()
            onNodeWithTag("ui-shell:onboarding:connect").performClick()
            // Signed in, the page goes on; the service's source is made and its list arrives.
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("ui-shell:onboarding:continue").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithTag("ui-shell:onboarding:continue").performClick()
            waitUntil(timeoutMillis = 20_000) { onAllNodesWithContentDescription("1 TRACKS IN YOUR LIBRARY").fetchSemanticsNodes().isNotEmpty() }
            assertEquals(listOf("Road trip"), koin.get<LibraryDatabase>().query("SELECT name FROM tags WHERE id_at_source = 'p1'") { it.getString(1) })
            onNodeWithTag("ui-shell:onboarding:finish").performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Primary browsing and organization workspace.").fetchSemanticsNodes().isNotEmpty() }
        } finally {
            listOf("youtube.api.url", "youtube.token").forEach(System::clearProperty)
            server.close()
        }
    }

    @Test
    fun theSpotifyCsvStepImportsThePickedExportWhoseTracksReachTheLibrary() = runComposeUiTest {
        val export = File(dataFolder, "MyExport.csv")
        export.writeText("Track URI,Track Name,Artist Name(s),Album Name,Playlist Name\nspotify:track:1a,Harbour Lights,Ann Vale,Tides,Road trip\nspotify:track:3c,Northbound,Cora Lin,Atlas,Liked Songs\n")
        // No file dialog shows in a headless test: the picked export is handed in as the picker hands it to the step's Connect.
        val repository = koin.get<OnboardingSourceRepository>()
        koin.loadModules(listOf(module {
            single<OnboardingSourceRepository> {
                object : OnboardingSourceRepository by repository {
                    override suspend fun getNextStep(): SourceSyncState {
                        val csv = koin.get<SourceRepository>().createSpotifyCsv(export.nameWithoutExtension, export.path).getOrNull()!!
                        koin.get<BackgroundSyncService>().startSpotifyCsvSync(csv, export.path)
                        return SourceSyncState.Started(csv)
                    }
                }
            }
        }), allowOverride = true)
        setContent { App(null, {}, {}) }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("ui-shell:onboarding:source-card:SpotifyCsv").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("ui-shell:onboarding:source-card:SpotifyCsv").performClick()
        onNodeWithTag("ui-shell:onboarding:continue").performClick()
        // Nothing is skipped before the step's Connect.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("ui-shell:onboarding:connect").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(onAllNodesWithText("Skipped").fetchSemanticsNodes().isEmpty())
        onNodeWithTag("ui-shell:onboarding:connect").performClick()
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithContentDescription("2 TRACKS IN YOUR LIBRARY").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("ui-shell:onboarding:finish").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Northbound").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theMusicServersStepConnectsAServerThroughItsConnectDialogAndItsTracksAreCounted() = runComposeUiTest {
        val server = AppServerStub.start()
        server.musicServer.addUser("ann", "secret")
        listOf("First Light", "Low Tide").forEach(server.musicServer::addTrack)
        try {
            setContent { App(null, {}, {}) }
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("ui-shell:onboarding:source-card:OpenSubsonic").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithTag("ui-shell:onboarding:source-card:OpenSubsonic").performClick()
            onNodeWithTag("ui-shell:onboarding:continue").performClick()
            onNodeWithTag("ui-shell:onboarding:connect").performClick()
            fun field(tag: String) = onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("music-server-connect:$tag")))
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("music-server-connect:address").fetchSemanticsNodes().isNotEmpty() }
            field("address").performTextInput(server.url)
            onNodeWithTag("music-server-connect:continue").performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("music-server-connect:username").fetchSemanticsNodes().isNotEmpty() }
            field("username").performTextInput("ann")
            field("password").performTextInput("secret")
            onNodeWithTag("music-server-connect:owns-yes").performClick()
            onNodeWithTag("music-server-connect:submit").performClick()
            // Signed in, the step goes on; the last page counts the server's tracks.
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("ui-shell:onboarding:continue").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithTag("ui-shell:onboarding:continue").performClick()
            waitUntil(timeoutMillis = 20_000) { onAllNodesWithContentDescription("2 TRACKS IN YOUR LIBRARY").fetchSemanticsNodes().isNotEmpty() }
        } finally {
            server.close()
        }
    }

    @Test
    fun theITunesStepConnectsTheLibraryFileAndItsTracksAreCounted() = runComposeUiTest {
        val library = File(dataFolder, "Library.xml")
        library.writeText(
            """<?xml version="1.0" encoding="UTF-8"?><plist version="1.0"><dict><key>Tracks</key><dict>
                <key>7</key><dict><key>Track ID</key><integer>7</integer><key>Name</key><string>Alpha</string></dict>
                <key>8</key><dict><key>Track ID</key><integer>8</integer><key>Name</key><string>Bravo</string></dict>
            </dict></dict></plist>""",
        )
        // The file the step's picker (or Settings → iTunes) located.
        koin.get<PreferenceFile>()[ITunesLibraryAccess.PATH_KEY] = library.path
        setContent { App(null, {}, {}) }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("ui-shell:onboarding:source-card:ITunes").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("ui-shell:onboarding:source-card:ITunes").performClick()
        onNodeWithTag("ui-shell:onboarding:continue").performClick()
        onNodeWithTag("ui-shell:onboarding:connect").performClick()
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithContentDescription("2 TRACKS IN YOUR LIBRARY").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun restoringTheOnboardingFromABackupThatIsNotThereTellsItCannotBeRead() = runComposeUiTest {
        setContent { App(null, {}, {}) }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("ui-shell:onboarding:restore").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("ui-shell:onboarding:restore").performClick()
        onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("ui-shell:onboarding:restore-input"))).performTextInput(File(dataFolder, "missing.db").path)
        onNodeWithTag("ui-shell:onboarding:restore-submit").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("The backup can't be read.").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun anAccountLoggedInOnTheWelcomeShowsOnTheFooterAndItsSupporterCodeIsCheckedAndRefused() = runComposeUiTest {
        val server = AppServerStub.start()
        System.setProperty(CloudLibraryApi.SERVER_URL_PROPERTY, server.url)
        try {
            setContent { ProvideSauceBossCardMotion(enabled = false) { App(null, {}, {}) } }
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("ui-shell:onboarding:log-in").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithTag("ui-shell:onboarding:log-in").performClick()
            onNodeWithTag("ui-shell:auth-dialog:sign-up").performClick()
            listOf("mia@example.com", "Tr1cky-Passw0rd!", "Tr1cky-Passw0rd!").forEachIndexed { i, value ->
                onAllNodes(hasSetTextAction() and hasAnyAncestor(hasTestTag("ui-shell:auth-dialog")))[i].performTextInput(value)
            }
            onNodeWithTag("ui-shell:auth-dialog:primary").performClick()
            // Signed in, the footer shows the account; a free account has no cloud library to import.
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("ui-shell:onboarding:logged-in").fetchSemanticsNodes().isNotEmpty() }
            assertTrue(onAllNodesWithText("Cloud library").fetchSemanticsNodes().isEmpty())
            onNodeWithTag("ui-shell:onboarding:finish").performClick()

            // Become a supporter → Redeem a code: the code is checked with billing, which refuses it.
            onNodeWithTag(TestTags.sidebarItem("workspace:settings")).performClick()
            onNodeWithTag(TestTags.nav("subscription")).performClick()
            onNodeWithTag("ui-shell:settings:subscription:subscribe").performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Redeem a code").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Redeem a code").performClick()
            onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("supporter-flow-dialog"))).performTextInput("TANGLE-1234")
            onNodeWithText("Continue").performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("That code isn\u2019t valid. Check it and try again.").fetchSemanticsNodes().isNotEmpty() }
            assertFalse(runBlocking { koin.get<AuthSession>().hasSupporterAccess(force = true) })
        } finally {
            System.clearProperty(CloudLibraryApi.SERVER_URL_PROPERTY)
            server.close()
        }
    }

    @Test
    fun aLibraryThatAlreadyHoldsTracksOpensOnTheLibraryThoughTheSettingsDoNotSayOnboardingWasFinished() = runComposeUiTest {
        koin.get<LibraryDatabase>().trackDao.insert(TrackEntity(title = "Alpha"))
        setContent { App(null, {}, {}) }

        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Primary browsing and organization workspace.").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(onAllNodesWithTag("ui-shell:onboarding").fetchSemanticsNodes().isEmpty())
    }
}
