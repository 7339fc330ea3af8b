package com.velnoro.app.ui.shell.settings

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasParent
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.app.App
import com.velnoro.p3.ui.screens.sources.DialogController
import androidx.compose.ui.test.onFirst
import com.velnoro.app.ui.screens.sources.FilesSourceViewModel
import com.velnoro.app.ui.screens.sources.SourcesViewModel as BandcampSourceViewModel
import com.velnoro.app.ui.shell.onboarding.skipOnboarding
import com.velnoro.p3.api.auth.UserTier
import com.velnoro.p3.api.billing.BillingSubscriptionResponse
import com.velnoro.p3.api.billing.BillingSubscriptionResponse.Copy
import com.velnoro.p3.api.billing.BillingSubscriptionResponse.Manage
import com.velnoro.p3.api.billing.ManageKind
import com.velnoro.p3.api.billing.SubscriptionStatus
import com.velnoro.p3.api.sync.CloudLibraryApi
import com.velnoro.p3.data.preferences.PreferenceFile
import com.velnoro.p3.data.preferences.PreferencesRepositoryImpl
import com.velnoro.p3.data.room.DatabaseLocation
import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.domain.sync.live.LiveSyncRepository
import com.velnoro.p3.domain.sync.review.IgnoredSyncChange
import com.velnoro.p3.domain.sync.review.ReviewRepository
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
import com.velnoro.p3.domain.PreferencesRepository.AutoBackupMode
import com.velnoro.p3.platform.auth.AuthSession
import com.velnoro.p3.platform.features.DevOptionsFlag
import com.velnoro.p3.platform.features.DevOptionsStore
import com.velnoro.p3.platform.features.FeatureFlags
import com.velnoro.p3.ui.shell.branding.sauceboss.ProvideSauceBossCardMotion
import com.velnoro.p3.ui.testtags.TestTags
import com.velnoro.server.AppServerStub
import com.velnoro.server.ServicePlaylist
import com.velnoro.server.ServiceTrack
import com.velnoro.tangle.platform.billing.BillingStandIn
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.io.File
import java.nio.file.Files
import com.velnoro.p3.platform.youtube.api.YouTubeAuth
import com.velnoro.tangle.platform.AuthState
import kotlin.test.Test
import androidx.compose.ui.test.onNodeWithContentDescription
import kotlinx.coroutines.runBlocking
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.SourceRepository
import com.velnoro.p3.domain.core.PlatformListKinds
import androidx.compose.ui.test.performTextReplacement
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import java.sql.DriverManager
import com.velnoro.p3.domain.playback.browsersession.BrowserSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.withTimeoutOrNull
import org.koin.core.Koin
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module

@OptIn(ExperimentalTestApi::class)
class SettingsDialogTest {
    /** App inside the DI modules Main starts, over a library in a temporary data folder, with Settings open at [page]. */
    private fun withSettings(page: String, block: ComposeUiTest.(Koin, File) -> Unit) {
        val dataFolder = Files.createTempDirectory("settings").toFile()
        System.setProperty(DatabaseLocation.DATA_DIR_PROPERTY, dataFolder.path)
        val koin = initKoin(
            coreModule, module { single(named("appVersion")) { "test" } }, databaseModule, dataModule,
            domainModule, playbackModule, syncModule, platformModule, networkModule, integrationsModule,
            analyticsModule, updateModule, uiModule,
        ).koin.also { it.skipOnboarding() }
        try {
            runComposeUiTest {
                // The supporter card's turning never lets the test's clock settle: it rests here.
                setContent { ProvideSauceBossCardMotion(enabled = false) { App(null, {}, {}) } }
                onNodeWithTag(TestTags.sidebarItem("workspace:settings")).performClick()
                onNodeWithTag(TestTags.nav(page)).performClick()
                block(koin, dataFolder)
            }
        } finally {
            // The program's work ends before its database closes (a query still running would fail).
            runBlocking { withTimeoutOrNull(5_000) { koin.get<CoroutineScope>(named("AppScope")).coroutineContext.job.cancelAndJoin() } }
            koin.getOrNull<LibraryDatabase>()?.close()
            stopKoin()
            System.clearProperty(DatabaseLocation.DATA_DIR_PROPERTY)
            dataFolder.deleteRecursively()
        }
    }

    @Test
    fun aSettingChangedInTheDialogIsKeptInThePreferences() = withSettings("database") { _, dataFolder ->
        onNodeWithText("When closing the app").performScrollTo().performClick()
        // A fresh read of the settings file sees the choice.
        waitUntil(timeoutMillis = 10_000) { PreferencesRepositoryImpl(PreferenceFile(File(dataFolder, PreferenceFile.FILE_NAME))).autoBackupMode() == AutoBackupMode.ON_APP_CLOSE }
    }

    @Test
    fun theGroupsChoiceMadeOnTheLibraryPageStillShowsWhenSettingsOpensAgain() = withSettings("library") { _, _ ->
        onNodeWithText("Show items without groups").performScrollTo().performClick()
        onNodeWithTag("ui-shell:shell").performKeyInput { pressKey(Key.Escape) }
        onNodeWithTag(TestTags.sidebarItem("workspace:settings")).performClick()
        onNodeWithTag(TestTags.nav("library")).performClick()
        // The chosen option's radio carries the dot at its centre.
        val radio = onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton) and hasParent(hasAnyChild(hasText("Show items without groups"))), useUnmergedTree = true)
        val pixels = radio.performScrollTo().captureToImage().toPixelMap()
        assertEquals(DesignColors.LightTheme.LightPrimary.tone1, pixels[pixels.width / 2, pixels.height / 2])
    }

    @Test
    fun anExpiredSignInLeavesTheConnectButtonEnabledAndOnlyABrowserSignInWaits() {
        assertEquals(SettingsOAuthEmptyConnectUi(primaryEnabled = true, waitingForBrowser = false, isSyncing = false), createEmptyConnectUi(AuthState.AuthExpired, syncing = false))
        assertEquals(SettingsOAuthEmptyConnectUi(primaryEnabled = false, waitingForBrowser = true, isSyncing = false), createEmptyConnectUi(AuthState.Waiting, syncing = false))
    }

    @Test
    fun aBackupMadeFromTheDatabasePageIsInTheBackupsFolderAndItsRestoreBringsTheLibraryBack() =
        withSettings("database") { koin, dataFolder ->
            val database = koin.get<LibraryDatabase>()
            fun titles() = database.query("SELECT title FROM tracks ORDER BY id") { it.getString(1) }
            database.execute("INSERT INTO tracks (title) VALUES (?)", "Kept")

            onNodeWithText("Create backup now").performScrollTo().performClick()
            val backups = File(dataFolder, "backups")
            waitUntil(timeoutMillis = 10_000) { backups.listFiles().orEmpty().size == 1 }

            database.execute("DELETE FROM tracks")
            database.execute("INSERT INTO tracks (title) VALUES (?)", "Added later")
            onNodeWithText("Restore local backup").performScrollTo().performClick()
            onNodeWithText("Restore backup").performClick()
            onNodeWithText("Restore & restart").performClick()
            waitUntil(timeoutMillis = 10_000) { titles() == listOf("Kept") }
            onNodeWithTag("ui-shell:shell:settings-dialog").assertIsDisplayed()
        }

    @Test
    fun aFileAddedToALiveFolderShowsInLiveSyncsHistoryOnTheLibraryPage() = withSettings("library") { koin, dataFolder ->
        val music = File(dataFolder, "music").apply { mkdirs() }
        val folder = koin.get<LibraryDatabase>().sourceInstanceDao.insert(SourceInstanceEntity(type = "LocalFolder", location = music.path))
        koin.get<LiveSyncRepository>().setEnabled(folder, true)
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Tangle and Local folder", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // The folder's watch starts a moment after it goes live: a file is added every 4 s (the
        // changes settle for 1.5 s before the folder syncs) until one is seen.
        var added = 0L
        waitUntil(timeoutMillis = 30_000) {
            if (System.currentTimeMillis() - added > 4_000) File(music, "${System.nanoTime()}.mp3").writeText("").also { added = System.currentTimeMillis() }
            onAllNodesWithText("added · from Local folder", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun aSourcePagesHeaderTellsItsStateAndItsSyncNowSyncsTheSource() = withSettings("source:files") { koin, dataFolder ->
        val music = File(dataFolder, "music").apply { mkdirs() }
        val files = koin.get<FilesSourceViewModel>()
        runBlocking { files.resolveSelectedPaths(listOf(music.path)) }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Connected").fetchSemanticsNodes().isNotEmpty() }
        waitUntil(timeoutMillis = 10_000) { files.state.value.syncingIds.isEmpty() }
        File(music, "New.mp3").writeText("")
        onNodeWithText("Sync now").performClick()
        waitUntil(timeoutMillis = 20_000) { koin.get<LibraryDatabase>().queryLong("SELECT COUNT(*) FROM source_tracks") == 1L }
        waitUntil(timeoutMillis = 20_000) { files.state.value.syncingIds.isEmpty() }
    }

    @Test
    fun deletingAllDataFromTheDatabasePageEmptiesTheLibrary() = withSettings("database") { koin, _ ->
        val database = koin.get<LibraryDatabase>()
        database.execute("INSERT INTO tracks (title) VALUES (?)", "Gone")

        onNodeWithText("Delete all Tangle data").performScrollTo().performClick()
        onNode(hasText("Delete data") and hasClickAction()).performClick()
        waitUntil(timeoutMillis = 10_000) { database.queryLong("SELECT COUNT(*) FROM tracks") == 0L }
    }

    @Test
    fun aBetaSwitchedOnInSettingsTurnsItsFeatureOnForASignedInAccount() = withSettings("beta-features") { koin, _ ->
        val chorus = hasTestTag(TestTags.betaFeatureSwitch("INBOX"))
        // Signed out, no beta applies: the switch is locked.
        onNode(chorus).assertExists().assert(!hasClickAction())
        koin.get<AuthSession>().saveSession("user", "user@example.com", "user-token", "refresh", UserTier.FREE)
        waitUntil(timeoutMillis = 10_000) { onAllNodes(chorus and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        onNode(chorus).performClick()
        // The Chorus feed comes on, over the server's answer, and Settings lists its page.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag(TestTags.nav("inbox")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(true, koin.get<FeatureFlags>().inboxEnabled.value)
    }

    @Test
    fun aSubscriptionsCancellationWaitsForTheUsersConfirmation() {
        val billing = BillingStandIn.instance
        billing.subscription = BillingSubscriptionResponse(
            SubscriptionStatus.ACTIVE, manage = Manage(ManageKind.BACKEND_CANCEL), copy = Copy("Sorry to see you go."),
        )
        try {
            withSettings("subscription") { _, _ ->
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("ui-shell:settings:subscription:cancel").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithTag("ui-shell:settings:subscription:cancel").performClick()
                // The page asks first, in the server's words; Back leaves the subscription as it was.
                onNodeWithText("Sorry to see you go.").assertExists()
                onNodeWithText("Back").performScrollTo().performClick()
                waitUntil(timeoutMillis = 10_000) {
                    onAllNodesWithText("Sorry to see you go.").fetchSemanticsNodes().isEmpty() &&
                        onAllNodesWithTag("ui-shell:settings:subscription:cancel").fetchSemanticsNodes().isNotEmpty()
                }
            }
        } finally {
            billing.subscription = BillingSubscriptionResponse(SubscriptionStatus.NONE)
        }
    }

    @Test
    fun aBrowserWhoseCodeIsApprovedInSettingsIsListedAsTheAccountsBrowser() {
        val server = AppServerStub.start()
        System.setProperty(CloudLibraryApi.SERVER_URL_PROPERTY, server.url)
        // The extension asks the server for the code it shows in its browser.
        val code = Regex("TNGL-\\d+").find(
            HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI(server.url + "/v1/browser-extension/codes")).POST(HttpRequest.BodyPublishers.ofString("""{"name": "Firefox"}""")).build(),
                HttpResponse.BodyHandlers.ofString(),
            ).body(),
        )!!.value
        try {
            withSettings("privacy") { koin, _ ->
                koin.get<DevOptionsStore>().setEnabled(DevOptionsFlag.BROWSER_EXTENSION, true)
                koin.get<AuthSession>().saveSession("user", "user@example.com", "user-token", "refresh", UserTier.FREE)
                onNodeWithTag(TestTags.nav("browser-extension")).performClick()
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("No browser is connected", substring = true).fetchSemanticsNodes().isNotEmpty() }
                val field = hasTestTag("settings:browser-extension:code")
                onNode(hasSetTextAction() and (field or hasAnyAncestor(field))).performTextInput(code)
                onNodeWithTag("settings:browser-extension:approve").performClick()
                waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("✓ Firefox").fetchSemanticsNodes().isNotEmpty() }
            }
        } finally {
            System.clearProperty(CloudLibraryApi.SERVER_URL_PROPERTY)
            server.close()
        }
    }

    @Test
    fun aSignedInAccountsMadeUpSupporterCodeIsRefusedWithoutAskingToSignIn() = withSettings("subscription") { koin, _ ->
        koin.get<AuthSession>().saveSession("user", "user@example.com", "user-token", "refresh", UserTier.FREE)
        onNodeWithTag("ui-shell:settings:subscription:subscribe").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Redeem a code").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Redeem a code").performClick()
        // Signed in, a blank code goes nowhere (it sent the account to sign in again); a typed one is checked.
        onNodeWithText("Continue").performClick()
        waitForIdle()
        assertTrue(onAllNodesWithText("Sign in to redeem your supporter code.").fetchSemanticsNodes().isEmpty())
        onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("supporter-flow-dialog"))).performTextInput("MADE-UP-1234")
        onNodeWithText("Continue").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("That code isn\u2019t valid. Check it and try again.").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(onAllNodesWithText("Sign in to redeem your supporter code.").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun aStreamingSignInImportedFromABrowserProfileOnTheLibraryPageLetsOnlyItsChosenServicePlaySignedIn() {
        val home = Files.createTempDirectory("home").toFile()
        val userHome = System.getProperty("user.home")
        val profile = File(home, ".mozilla/firefox/ab12.default-release").apply { mkdirs() }
        DriverManager.getConnection("jdbc:sqlite:" + File(profile, "cookies.sqlite").path).use { db ->
            db.createStatement().use {
                it.executeUpdate("CREATE TABLE moz_cookies (name TEXT, value TEXT, host TEXT, path TEXT, expiry INTEGER, isSecure INTEGER, isHttpOnly INTEGER)")
                it.executeUpdate("INSERT INTO moz_cookies VALUES ('sp_dc', 'dc-1', '.spotify.com', '/', 1900000000, 1, 1), ('session', 't-1', '.tidal.com', '/', 1900000000, 1, 1)")
            }
        }
        System.setProperty("user.home", home.path)
        try {
            withSettings("library") { koin, _ ->
                koin.get<DevOptionsStore>().setEnabled(DevOptionsFlag.BROWSER_SESSION_IMPORT, true)
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("ui-shell:settings:library:browser-session-import").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithTag("ui-shell:settings:library:browser-session-import").performScrollTo().performClick()
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Firefox · default-release").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("Continue").performClick()
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Choose sites").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("Choose sites").performClick()
                onNodeWithTag("settings:browser-session:host:.tidal.com").performClick()
                onNodeWithText("Import").performClick()
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Spotify now plays whole tracks, signed in.").fetchSemanticsNodes().isNotEmpty() }
                val session = koin.get<BrowserSession>()
                assertEquals(listOf(true, false), listOf(session.isAvailable("spotify"), session.isAvailable("tidal")))
            }
        } finally {
            System.setProperty("user.home", userHome)
            home.deleteRecursively()
        }
    }

    @Test
    fun theChorusFeedPageClaimsTheSignedInAccountsHandleOnTheServer() {
        val server = AppServerStub.start()
        System.setProperty(CloudLibraryApi.SERVER_URL_PROPERTY, server.url)
        fun call(method: String, path: String, body: String = "") = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI(server.url + path)).header("Authorization", "Bearer user-token")
                .method(method, HttpRequest.BodyPublishers.ofString(body)).build(),
            HttpResponse.BodyHandlers.ofString(),
        ).body()
        call("PUT", "/v1/flags", """{"inbox": true}""")
        try {
            withSettings("privacy") { koin, _ ->
                koin.get<AuthSession>().saveSession("user", "user@example.com", "user-token", "refresh", UserTier.FREE)
                // The page is listed once the server's flags have turned the Chorus feed on.
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag(TestTags.nav("inbox")).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithTag(TestTags.nav("inbox")).performClick()
                // The field shows once the page has read the account's feed (its handle host).
                val field = hasSetTextAction() and hasAnyAncestor(hasTestTag("inbox:handle-field"))
                waitUntil(timeoutMillis = 10_000) { onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
                onNode(field).performTextInput("mia")
                onNodeWithTag("inbox:handle-choose").performClick()
                waitUntil(timeoutMillis = 10_000) { call("GET", "/v1/inbox").contains("\"name\":\"mia\"") }
                onNodeWithTag("inbox:handle-address").assertExists()
            }
        } finally {
            System.clearProperty(CloudLibraryApi.SERVER_URL_PROPERTY)
            server.close()
        }
    }

    @Test
    fun aMusicServiceConnectedFromItsPageSyncsItsPlaylistsAsListsAndDisconnectingRemovesThem() {
        val server = AppServerStub.start()
        server.serviceAccounts.add("youtube", "yt-token", "Ann")
        listOf("y1" to "Alpha", "y2" to "Bravo").forEach { (id, title) -> server.serviceAccounts.addTrack("youtube", ServiceTrack(id, title, "Ann's band")) }
        server.serviceAccounts.addPlaylist("youtube", "yt-token", ServicePlaylist("p1", "Road trip", listOf("y2", "y1")))
        System.setProperty(CloudLibraryApi.SERVER_URL_PROPERTY, server.url)
        System.setProperty("youtube.api.url", "${server.url}/youtube")
        // The token the browser's sign-in would give.
        System.setProperty("youtube.token", "yt-token")
        try {
            withSettings("source:youtube") { koin, _ ->
                // The YouTube page connects; the account's channel shows and its playlist arrives as a list.
                onNodeWithText("Connect YouTube Music").performClick()
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Ann").fetchSemanticsNodes().isNotEmpty() }
                waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Road trip").fetchSemanticsNodes().isNotEmpty() }
                val database = koin.get<LibraryDatabase>()
                assertEquals(listOf("Bravo", "Alpha"), database.query("SELECT t.title FROM tag_entries e JOIN tracks t ON t.id = e.track_id ORDER BY e.position") { it.getString(1) })
                // The sign-in is kept: the next start's sign-in is signed in, until the disconnect.
                fun nextStart() = YouTubeAuth().also { it.keepIn(koin.get()) }.authState.value
                assertEquals(AuthState.Connected, nextStart())
                // Disconnected with its lists kept, the page's header offers Reconnect, which signs in again.
                onNodeWithText("Disconnect YouTube Music").performClick()
                onNodeWithTag("settings:source-disconnect-dialog:confirm").performClick()
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Reconnect").fetchSemanticsNodes().isNotEmpty() }
                onAllNodesWithText("Reconnect").onFirst().performClick()
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Disconnect YouTube Music").fetchSemanticsNodes().isNotEmpty() }
                // Disconnecting with the imported tracks removed leaves the page to connect again.
                onNodeWithText("Disconnect YouTube Music").performClick()
                onNodeWithText("Also remove the imported tracks", substring = true).performClick()
                onNodeWithTag("settings:source-disconnect-dialog:confirm").performClick()
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Connect YouTube Music").fetchSemanticsNodes().isNotEmpty() }
                waitUntil(timeoutMillis = 10_000) { database.queryLong("SELECT COUNT(*) FROM tracks") == 0L }
                assertEquals(AuthState.Disconnected, nextStart())
            }
        } finally {
            listOf(CloudLibraryApi.SERVER_URL_PROPERTY, "youtube.api.url", "youtube.token").forEach(System::clearProperty)
            server.close()
        }
    }

    @Test
    fun aDiscogsAccountConnectedFromItsPageShowsItsUsernameNotItsToken() {
        val server = AppServerStub.start()
        server.serviceAccounts.add("discogs", "dg-token", "Ann")
        System.setProperty("discogs.api.url", "${server.url}/discogs")
        System.setProperty("discogs.token", "dg-token")
        try {
            withSettings("source:discogs") { _, _ ->
                onNodeWithText("Connect Discogs").performClick()
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Ann").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("dg-token", substring = true).assertDoesNotExist()
            }
        } finally {
            listOf("discogs.api.url", "discogs.token").forEach(System::clearProperty)
            server.close()
        }
    }

    @Test
    fun aBandcampProfileConnectedFromItsPageSyncsTheChosenListsAndItsDataIsDeletedThere() {
        val server = AppServerStub.start()
        server.serviceAccounts.add("bandcamp", "bc-cookie", "annfan")
        listOf("b1" to "Alpha", "b2" to "Bravo").forEach { (id, title) -> server.serviceAccounts.addTrack("bandcamp", ServiceTrack(id, title, "Ann's band")) }
        server.serviceAccounts.addPlaylist("bandcamp", "bc-cookie", ServicePlaylist("purchases", "Purchases", listOf("b1")))
        server.serviceAccounts.addPlaylist("bandcamp", "bc-cookie", ServicePlaylist("wishlist", "Wishlist", listOf("b2")))
        System.setProperty("bandcamp.api.url", "${server.url}/bandcamp")
        try {
            withSettings("source:bandcamp") { koin, _ ->
                fun connect(name: String) {
                    onNodeWithContentDescription("Bandcamp username").performTextReplacement(name)
                    onNodeWithText("Import").performClick()
                }
                val database = koin.get<LibraryDatabase>()
                fun titles() = database.query("SELECT t.title FROM tag_entries e JOIN tracks t ON t.id = e.track_id ORDER BY t.title") { it.getString(1) }
                // A profile that doesn't exist is refused; without the browser's sign-in nothing syncs.
                connect("nobody")
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("find that profile", substring = true).fetchSemanticsNodes().isNotEmpty() }
                connect("annfan")
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("isn't available here", substring = true).fetchSemanticsNodes().isNotEmpty() }
                // With the cookie the browser's sign-in gives, the account connects and its lists sync.
                System.setProperty("bandcamp.token", "bc-cookie")
                connect("annfan")
                waitUntil(timeoutMillis = 20_000) { titles() == listOf("Alpha", "Bravo") }
                // Only the chosen list syncs again.
                onNodeWithTag("settings:bandcamp:list:${PlatformListKinds.BandcampFan}").performClick()
                onNodeWithTag("settings:bandcamp:sync").performClick()
                waitUntil(timeoutMillis = 20_000) { titles() == listOf("Alpha") }
                onNodeWithTag("settings:bandcamp:delete").performClick()
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("settings:bandcamp-account").fetchSemanticsNodes().isEmpty() }
                assertEquals(emptyList(), runBlocking { koin.get<SourceRepository>().getByType(SourceType.Bandcamp) })
                waitUntil(timeoutMillis = 10_000) { database.queryLong("SELECT COUNT(*) FROM tracks") == 0L }
            }
        } finally {
            listOf("bandcamp.api.url", "bandcamp.token").forEach(System::clearProperty)
            server.close()
        }
    }

    // Named to run after the Bandcamp connect test (JUnit orders by the name's hash): the page's
    // tab keeps the view model it is first shown with for the whole run.
    @Test
    fun theBandcampReconnectOffersFullAccessWhileNoProfileIsConnected() = withSettings("source:bandcamp") { koin, _ ->
        val database = koin.get<LibraryDatabase>()
        val source = database.sourceInstanceDao.insert(SourceInstanceEntity(type = "Bandcamp"))
        database.tagDao.insert(TagEntity(sourceId = source, idAtSource = "wishlist", name = "Wishlist", type = "Playlist", platformListKind = PlatformListKinds.BandcampFan))
        // The kept list makes the page a disconnected one, whose header offers Reconnect.
        koin.get<BandcampSourceViewModel>().loadTags()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Reconnect").fetchSemanticsNodes().isNotEmpty() }
        onAllNodesWithText("Reconnect").onFirst().performClick()
        onNodeWithTag("settings:bandcamp-connect-dialog:full-access").assertExists()
    }

    @Test
    fun aMusicServerConnectedFromItsPageSyncsItsPlaylistsAndItsDisconnectRemovesThem() {
        val server = AppServerStub.start()
        server.musicServer.addUser("ann", "secret")
        listOf("First Light", "Low Tide", "Undertow").forEach(server.musicServer::addTrack)
        server.musicServer.addPlaylist("Night drive", listOf("Low Tide", "First Light"))
        System.setProperty(CloudLibraryApi.SERVER_URL_PROPERTY, server.url)
        HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI(server.url + "/v1/flags")).PUT(HttpRequest.BodyPublishers.ofString("""{"experimental_sources": true}""")).build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        try {
            withSettings("database") { koin, _ ->
                fun field(tag: String) = onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("music-server-connect:$tag")))
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag(TestTags.nav("source:music-servers")).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithTag(TestTags.nav("source:music-servers")).performScrollTo().performClick()
                onNodeWithText("Connect a music server").performClick()
                field("address").performTextInput(server.url)
                onNodeWithTag("music-server-connect:continue").performClick()
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("music-server-connect:username").fetchSemanticsNodes().isNotEmpty() }
                field("username").performTextInput("ann")
                field("password").performTextInput("secret")
                onNodeWithTag("music-server-connect:owns-yes").performClick()
                onNodeWithTag("music-server-connect:submit").performClick()
                // The sign-in makes the server a source; its sync brings the whole library, and the playlist as a list.
                val database = koin.get<LibraryDatabase>()
                fun listed() = database.query(
                    "SELECT t.title FROM tag_entries e JOIN tracks t ON t.id = e.track_id JOIN tags g ON g.id = e.tag_id WHERE g.name = ? ORDER BY e.position", "Night drive",
                ) { it.getString(1) }
                waitUntil(timeoutMillis = 20_000) { listed().isNotEmpty() }
                assertEquals(listOf("Low Tide", "First Light"), listed())
                // The card counts what the sync brought, and the Library scoped to the server shows its tracks.
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("3 tracks · 0 favorites · 1 playlist").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithTag("ui-shell:shell").performKeyInput { pressKey(Key.Escape) }
                val id = database.queryLong("SELECT id FROM source_instances")
                onNodeWithTag(TestTags.sidebarItem("source:OpenSubsonic:$id")).performClick()
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Undertow").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithTag(TestTags.sidebarItem("workspace:settings")).performClick()
                onNodeWithTag(TestTags.nav("source:music-servers")).performScrollTo().performClick()
                // The card's Disconnect asks first; the dialog's Disconnect forgets the server and its tracks.
                onNodeWithText("Disconnect").performClick()
                onAllNodesWithText("Disconnect").onLast().performClick()
                waitUntil(timeoutMillis = 10_000) { database.queryLong("SELECT COUNT(*) FROM tracks") == 0L }
                // The page reads the removal after the database has it.
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("No music servers yet.").fetchSemanticsNodes().isNotEmpty() }
            }
        } finally {
            System.clearProperty(CloudLibraryApi.SERVER_URL_PROPERTY)
            server.close()
        }
    }

    @Test
    fun aRekordboxLibraryConnectedFromItsPageSyncsItsPlaylistsAndItsBackupIsRestored() {
        val library = Files.createTempDirectory("rekordbox").toFile()
        File(library, "rekordbox.xml").writeText(
            """<DJ_PLAYLISTS><COLLECTION><TRACK TrackID="1" Name="Alpha" Artist="A"/><TRACK TrackID="2" Name="Bravo" Artist="B"/></COLLECTION>""" +
                """<PLAYLISTS><NODE Type="0" Name="ROOT"><NODE Type="1" Name="Warm up"><TRACK Key="2"/><TRACK Key="1"/></NODE></NODE></PLAYLISTS></DJ_PLAYLISTS>""",
        )
        val database = File(library, "master.db").apply { writeText("kept") }
        try {
            withSettings("database") { koin, _ ->
                koin.get<PreferencesRepository>().setRekordboxLibraryPath(library.path)
                // As the page's folder pick would: its view model (made as Settings opened) reads it.
                koin.get<DialogController>().restoreLibraryPath()
                onNodeWithTag(TestTags.nav("source:rekordbox")).performScrollTo().performClick()
                waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Connect Rekordbox") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("Connect Rekordbox").performScrollTo().performClick()
                // The export's playlist arrives as a list, in order, beside the collection.
                val db = koin.get<LibraryDatabase>()
                fun listed() = db.query("SELECT t.title FROM tag_entries e JOIN tags g ON g.id = e.tag_id JOIN tracks t ON t.id = e.track_id WHERE g.name = 'Warm up' ORDER BY e.position") { it.getString(1) }
                waitUntil(timeoutMillis = 20_000) { listed().size == 2 }
                assertEquals(listOf("Bravo", "Alpha"), listed())
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Warm up").fetchSemanticsNodes().isNotEmpty() }
                // A backup of the library's database is restored over a later change.
                onNodeWithText("Create backup").performScrollTo().performClick()
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Restore from backup").fetchSemanticsNodes().isNotEmpty() }
                database.writeText("changed")
                onNodeWithText("Restore from backup").performClick()
                onNodeWithText("Restore backup").performClick()
                // The restore replaces the file, so it may briefly be missing.
                waitUntil(timeoutMillis = 10_000) { runCatching { database.readText() }.getOrNull() == "kept" }
            }
        } finally {
            library.deleteRecursively()
        }
    }

    @Test
    fun aSourcePageListsItsIgnoredDifferencesAndOneTakenBackIsNoLongerIgnored() = withSettings("database") { koin, _ ->
        onNodeWithTag(TestTags.nav("source:soundcloud")).performScrollTo().performClick()
        val review = koin.get<ReviewRepository>()
        review.ignore(listOf(IgnoredSyncChange("c1", SourceType.Soundcloud, "l1", listName = "Warm up", trackTitle = "Alpha")))
        // The page's Sync section (SettingsSourcePageHost) counts it and its View lists it.
        onNodeWithTag("ui-shell:ignored-differences:open").performScrollTo().performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag(TestTags.ignoredRemove("c1")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag(TestTags.ignoredRemove("c1")).performClick()
        waitUntil(timeoutMillis = 10_000) { review.ignoredChangesFor(SourceType.Soundcloud).isEmpty() }
    }
}
