package com.velnoro.app.ui.shell.sidebar

import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.click
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.velnoro.app.App
import com.velnoro.app.ui.shell.onboarding.skipOnboarding
import com.velnoro.p3.api.sync.CloudLibraryApi
import com.velnoro.p3.data.room.DatabaseLocation
import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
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
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.TagKeys
import com.velnoro.p3.domain.core.TagRepository
import com.velnoro.p3.domain.core.TagSource
import com.velnoro.p3.domain.core.TagType
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.platform.auth.AuthSession
import com.velnoro.p3.ui.testtags.TestTags
import com.velnoro.server.AppServerStub
import com.velnoro.p3.ui.shell.branding.sauceboss.ProvideSauceBossCardMotion
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.emptyFlow
import org.koin.core.Koin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module

@OptIn(ExperimentalTestApi::class)
class ShellSidebarTest {
    @Test
    fun aLibraryWithoutListsMakesItsFirstFromTheListsTabAndTheSidebarListsIt() = withApp { koin ->
        runComposeUiTest {
            setContent { App(null, {}, {}) }
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("ui-shell:sidebar:toolbar:mode:lists").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithTag("ui-shell:sidebar:toolbar:mode:lists").performClick()
            // No list and no source to make one at yet: the library's own source is offered.
            onNodeWithText("Create list").performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Create on").fetchSemanticsNodes().isNotEmpty() }
            onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Warm-up")
            onNode(SemanticsMatcher("a source") { it.config.getOrNull(SemanticsProperties.TestTag).orEmpty().startsWith("create-list-source:") }).performClick()
            onNodeWithText("Create playlist").performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Warm-up").fetchSemanticsNodes().isNotEmpty() }
            assertEquals(SourceType.Tangle, runBlocking { koin.get<TagRepository>().loadTags() }.getOrNull()!!.single().source.source.type)
        }
    }

    @Test
    fun aListIsPinnedReadBackRenamedAndItsDeletionTakenBack() = withApp { koin ->
        val tags = koin.get<TagRepository>()
        val tag = runBlocking { tags.createNewTag("Road trip", emptyList(), TagType.Playlist, emptyList()) }.getOrNull()!!.single()
        // A track in the list: its row's list chip follows the list's name.
        val track = koin.get<LibraryDatabase>().trackDao.insert(TrackEntity(title = "Song"))
        runBlocking { tags.addTagToTrack(track, null, tag) }
        fun source() = runBlocking { tags.getTag(tag.source.id, tag.source.source) }?.source
        val row = TestTags.sidebarItem("source-child:playlist:${TagKeys.keyOf(tag)}")
        runComposeUiTest {
            setContent { App(null, {}, {}) }
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("ui-shell:sidebar:toolbar:mode:lists").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithTag("ui-shell:sidebar:toolbar:mode:lists").performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Road trip").fetchSemanticsNodes().isNotEmpty() }
            onAllNodesWithTag(row)[0].performMouseInput { rightClick() }
            onNodeWithText("Pin to top").performClick()
            // Saved, and read back by a controller that starts afresh.
            waitUntil(timeoutMillis = 10_000) { koin.get<PreferencesRepository>().loadSidebarKeys().isNotEmpty() }
            val db = koin.get<LibraryDatabase>()
            val fresh = SidebarController(koin.get(), SidebarKeyResolver(db.sourceInstanceDao, db.linkGroupDao), CoroutineScope(Dispatchers.Default))
            runBlocking { fresh.reloadWhenEmitted(emptyFlow()) }
            assertEquals(listOf("source-child:playlist:${TagKeys.keyOf(tag)}"), fresh.items)
            // Create new list: the dialog creates a playlist on a source chosen there.
            onAllNodesWithTag(row)[0].performMouseInput { rightClick() }
            onNodeWithText("Create new list").performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Create on").fetchSemanticsNodes().isNotEmpty() }
            onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Tour")
            onAllNodes(SemanticsMatcher("a source") { it.config.getOrNull(SemanticsProperties.TestTag).orEmpty().startsWith("create-list-source:") })[0].performClick()
            onNodeWithText("Create playlist").performClick()
            waitUntil(timeoutMillis = 10_000) { runBlocking { tags.loadTags() }.fold({ false }, { all -> all.any { it.name == "Tour" } }) }
            onAllNodesWithTag(row)[0].performMouseInput { rightClick() }
            onNodeWithText("Unpin").assertExists()
            onNodeWithText("Rename").performClick()
            onNodeWithTag("ui-shell:sidebar:rename:${fresh.items.single()}").performTextReplacement("Long drive")
            // Enter, as a keyboard gives it, commits the new name.
            onNodeWithTag("ui-shell:sidebar:rename:${fresh.items.single()}").performKeyInput { pressKey(Key.Enter) }
            waitUntil(timeoutMillis = 10_000) { runBlocking { tags.getTag(tag.source.id, tag.source.source) }?.name == "Long drive" }
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Long drive") and hasAnyAncestor(hasTestTag("library-row-$track"))).fetchSemanticsNodes().isNotEmpty() }
            onAllNodesWithTag(row)[0].performMouseInput { rightClick() }
            onNodeWithText("Delete list").performClick()
            onNodeWithTag("ui-shell:list-delete-dialog:delete").performClick()
            waitUntil(timeoutMillis = 10_000) { source() is TagSource.PendingDeletion }
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Undo").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Undo").performClick()
            waitUntil(timeoutMillis = 10_000) { source() is TagSource.Active }
        }
    }

    @Test
    fun theDeveloperOptionsFromTheSidebarSwitchTheServerToLocal() {
        // A debug run shows the row; a server to start with and a local one make the environment switchable.
        val properties = mapOf("tangle.debug" to "true", CloudLibraryApi.SERVER_URL_PROPERTY to "http://localhost:9/start", "app.server.local.url" to "http://localhost:9/local")
        properties.forEach(System::setProperty)
        try {
            withApp {
                runComposeUiTest {
                    setContent { App(null, {}, {}) }
                    val row = TestTags.sidebarItem("workspace:developer-options")
                    waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag(row).fetchSemanticsNodes().isNotEmpty() }
                    // The popover opens while the pointer rests on the row.
                    onNodeWithTag(row).performMouseInput { moveTo(center) }
                    waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("ui-shell:dev-options:popover").fetchSemanticsNodes().isNotEmpty() }
                    onNodeWithText("Local").performScrollTo().performMouseInput { click() }
                    waitUntil(timeoutMillis = 10_000) { System.getProperty(CloudLibraryApi.SERVER_URL_PROPERTY) == "http://localhost:9/local" }
                }
            }
        } finally {
            properties.keys.forEach(System::clearProperty)
        }
    }

    @Test
    fun aSyncedListsRenameWaitsForTheSyncAndIsTakenBack() = withApp { koin ->
        val tags = koin.get<TagRepository>()
        val spotify = Source.Spotify(koin.get<LibraryDatabase>().sourceInstanceDao.insert(SourceInstanceEntity(type = "Spotify")))
        val made = runBlocking { tags.createNewTag("Gig", listOf(spotify), TagType.Playlist, emptyList()) }.getOrNull()!!.single()
        val tag = made.copy(source = TagSource.Active(spotify, made.source.id))
        runBlocking { tags.updateTag(tag) }
        fun stored() = runBlocking { tags.getTag(tag.source.id, spotify) }
        runComposeUiTest {
            setContent { App(null, {}, {}) }
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("ui-shell:sidebar:toolbar:mode:lists").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithTag("ui-shell:sidebar:toolbar:mode:lists").performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Gig").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Gig").performMouseInput { rightClick() }
            onNodeWithText("Rename").performClick()
            val field = onNodeWithTag("ui-shell:sidebar:rename:source-child:playlist:${TagKeys.keyOf(tag)}")
            field.performTextReplacement("Encore")
            field.performImeAction()
            waitUntil(timeoutMillis = 10_000) { stored()?.source is TagSource.PendingRename }
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Undo").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Undo").performClick()
            waitUntil(timeoutMillis = 10_000) { stored()?.let { it.name == "Gig" && it.source is TagSource.Active } == true }
        }
    }

    @Test
    fun aListsOptionsOpenItsShareSheetWhileTheServerIsSet() {
        val server = AppServerStub.start()
        System.setProperty(CloudLibraryApi.SERVER_URL_PROPERTY, server.url)
        try {
            withApp { koin ->
                runBlocking { koin.get<TagRepository>().createNewTag("Road trip", emptyList(), TagType.Playlist, emptyList()) }
                runComposeUiTest {
                    setContent { App(null, {}, {}) }
                    waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("ui-shell:sidebar:toolbar:mode:lists").fetchSemanticsNodes().isNotEmpty() }
                    onNodeWithTag("ui-shell:sidebar:toolbar:mode:lists").performClick()
                    waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Road trip").fetchSemanticsNodes().isNotEmpty() }
                    onNodeWithText("Road trip").performMouseInput { rightClick() }
                    onNodeWithText("Share playlist…").performClick()
                    waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("ui-shell:compact-share-sheet").fetchSemanticsNodes().isNotEmpty() }
                }
            }
        } finally {
            System.clearProperty(CloudLibraryApi.SERVER_URL_PROPERTY)
            server.close()
        }
    }

    @Test
    fun aListNotYetMadeAtItsSourceLeavesTheSidebarWhenDeleted() = withApp { koin ->
        val tags = koin.get<TagRepository>()
        val spotify = Source.Spotify(koin.get<LibraryDatabase>().sourceInstanceDao.insert(SourceInstanceEntity(type = "Spotify")))
        val tag = runBlocking { tags.createNewTag("Night Mix", listOf(spotify), TagType.Playlist, emptyList()) }.getOrNull()!!.single()
        runComposeUiTest {
            setContent { App(null, {}, {}) }
            // Under its source in the sources' tree, opened as its caret opens it.
            val root = SemanticsMatcher("Spotify's row") { it.config.getOrNull(SemanticsProperties.TestTag).orEmpty().startsWith(TestTags.sidebarItem("source:Spotify")) }
            waitUntil(timeoutMillis = 10_000) { onAllNodes(root).fetchSemanticsNodes().isNotEmpty() }
            val sourceKey = onAllNodes(root).fetchSemanticsNodes()[0].config[SemanticsProperties.TestTag].removePrefix(TestTags.sidebarItem("source:"))
            koin.get<ShellSidebarController>().toggleSourceExpanded(sourceKey)
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Night Mix").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Night Mix").performMouseInput { rightClick() }
            onNodeWithText("Delete list").performClick()
            onNodeWithTag("ui-shell:list-delete-dialog:delete").performClick()
            waitUntil(timeoutMillis = 10_000) { runBlocking { tags.getTag(tag.source.id, spotify) } == null }
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Night Mix").fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun theAccountFooterLogsInOffersBecomingASupporterAndShowsTheSignedInAccount() = withApp { koin ->
        runComposeUiTest {
            // The supporter card's turning never lets the test's clock settle: it rests here.
            setContent { ProvideSauceBossCardMotion(enabled = false) { App(null, {}, {}) } }
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Log in").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithTag("AccountFooter").performClick()
            // The login sheet offers Become a supporter, whose dialog has no offer (billing answers unpaid).
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("ui-shell:auth-dialog:sign-up").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithTag("ui-shell:auth-dialog:sign-up").performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("supporter-offer-failed").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Continue without supporting").performClick()
            koin.get<AuthSession>().saveSession("u1", "ada@example.com", "token", "refresh")
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("ada@example.com").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Membership inactive").assertExists()
        }
    }

    @Test
    fun aHoverPopoverThatClosesLetsAnotherOfItsGroupOpen() = runComposeUiTest {
        setContent {
            CompositionLocalProvider(LocalSidebarGroup provides SidebarSelectionState()) {
                Column {
                    listOf("a", "b").forEach { key ->
                        SidebarHoverPopover(key, content = { BasicText("popover $key") }, modifier = Modifier.testTag("row:$key")) { _, _ -> BasicText("row $key") }
                    }
                }
            }
        }
        onNodeWithTag("row:a").performMouseInput { enter(center) }
        waitUntil { onAllNodesWithText("popover a").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("row:a").performMouseInput { exit() }
        waitUntil { onAllNodesWithText("popover a").fetchSemanticsNodes().isEmpty() }
        onNodeWithTag("row:b").performMouseInput { enter(center) }
        waitUntil { onAllNodesWithText("popover b").fetchSemanticsNodes().isNotEmpty() }
    }

    private fun withApp(test: (Koin) -> Unit) {
        val dataFolder = Files.createTempDirectory("sidebar").toFile()
        System.setProperty(DatabaseLocation.DATA_DIR_PROPERTY, dataFolder.path)
        val koin = initKoin(
            coreModule, module { single(named("appVersion")) { "test" } }, databaseModule, dataModule,
            domainModule, playbackModule, syncModule, platformModule, networkModule, integrationsModule,
            analyticsModule, updateModule, uiModule,
        ).koin.also { it.skipOnboarding() }
        try {
            test(koin)
        } finally {
            runBlocking { koin.get<CoroutineScope>(named("AppScope")).coroutineContext.job.cancelAndJoin() }
            koin.getOrNull<LibraryDatabase>()?.close()
            stopKoin()
            System.clearProperty(DatabaseLocation.DATA_DIR_PROPERTY)
            dataFolder.deleteRecursively()
        }
    }
}
