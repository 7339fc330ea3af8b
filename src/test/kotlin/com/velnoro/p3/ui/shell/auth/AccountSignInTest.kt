package com.velnoro.p3.ui.shell.auth

import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.velnoro.app.App
import com.velnoro.app.ui.auth.AuthDialogMode
import com.velnoro.app.ui.auth.AuthViewModel
import com.velnoro.app.ui.shell.onboarding.skipOnboarding
import com.velnoro.p3.api.auth.UserTier
import com.velnoro.p3.api.sync.CloudLibraryApi
import com.velnoro.p3.data.room.DatabaseLocation
import com.velnoro.p3.data.room.LibraryDatabase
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
import com.velnoro.p3.platform.auth.AuthSession
import com.velnoro.p3.platform.auth.AuthState
import com.velnoro.p3.ui.shell.branding.sauceboss.ProvideSauceBossCardMotion
import com.velnoro.p3.ui.testtags.TestTags
import com.velnoro.server.AppServerStub
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module

@OptIn(ExperimentalTestApi::class)
class AccountSignInTest {
    private fun startProgram() = initKoin(
        coreModule, module { single(named("appVersion")) { "test" } }, databaseModule, dataModule,
        domainModule, playbackModule, syncModule, platformModule, networkModule, integrationsModule,
        analyticsModule, updateModule, uiModule,
    ).koin

    private fun endProgram(koin: org.koin.core.Koin) {
        runBlocking { koin.get<CoroutineScope>(named("AppScope")).coroutineContext.job.cancelAndJoin() }
        koin.getOrNull<LibraryDatabase>()?.close()
        stopKoin()
    }

    @Test
    fun theSignInLinkStepsSendAgainSendsANewLinkWhichSignsIn() {
        val server = AppServerStub.start()
        val dataFolder = Files.createTempDirectory("account").toFile()
        System.setProperty(CloudLibraryApi.SERVER_URL_PROPERTY, server.url)
        System.setProperty(DatabaseLocation.DATA_DIR_PROPERTY, dataFolder.path)
        // The server writes each mailed link to its output.
        val out = System.out
        val mailed = java.io.ByteArrayOutputStream()
        System.setOut(java.io.PrintStream(mailed, true))
        val koin = startProgram()
        try {
            val register = java.net.http.HttpRequest.newBuilder(java.net.URI("${server.url}/v1/auth/register"))
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString("""{"email":"mia@example.com","password":"Tr1cky-Passw0rd!"}""")).build()
            java.net.http.HttpClient.newHttpClient().send(register, java.net.http.HttpResponse.BodyHandlers.discarding())
            val auth = koin.get<AuthViewModel>()
            fun waitFor(check: () -> Boolean) = runBlocking { kotlinx.coroutines.withTimeout(10_000) { while (!check()) kotlinx.coroutines.delay(50) } }
            auth.sendMagicLink()
            auth.updateEmail("mia@example.com")
            auth.submit()
            waitFor { auth.state.value.magicLinkSent && !auth.state.value.isLoading }
            auth.sendAgain()
            waitFor { mailed.toString().lines().count { "magic-link/open" in it } == 2 && !auth.state.value.isLoading }
            // The second link is the one the dialog waits for: opening it signs in.
            val link = Regex("http\\S+magic-link/open\\S+").findAll(mailed.toString()).last().value
            java.net.URI(link).toURL().readText()
            runBlocking { kotlinx.coroutines.withTimeout(10_000) { koin.get<AuthSession>().state.first { it is AuthState.ActiveSession } } }
        } finally {
            System.setOut(out)
            endProgram(koin)
            System.clearProperty(DatabaseLocation.DATA_DIR_PROPERTY)
            System.clearProperty(CloudLibraryApi.SERVER_URL_PROPERTY)
            dataFolder.deleteRecursively()
            server.close()
        }
    }

    @Test
    fun theSessionIsKeptAcrossARestartUntilLogOut() {
        val server = AppServerStub.start()
        val dataFolder = Files.createTempDirectory("account").toFile()
        System.setProperty(CloudLibraryApi.SERVER_URL_PROPERTY, server.url)
        System.setProperty(DatabaseLocation.DATA_DIR_PROPERTY, dataFolder.path)
        try {
            var koin = startProgram()
            koin.get<AuthViewModel>().run {
                switchMode(AuthDialogMode.REGISTER)
                updateEmail("mia@example.com")
                updatePassword("Tr1cky-Passw0rd!")
                updateConfirmPassword("Tr1cky-Passw0rd!")
                submitRegistration()
            }
            fun session() = koin.get<AuthSession>().state
            val waitForSession = { runBlocking { kotlinx.coroutines.withTimeout(10_000) { session().first { it is AuthState.ActiveSession } } } as AuthState.ActiveSession }
            val account = waitForSession().accountId
            endProgram(koin)

            // The next start renews the kept session with the server: the same account, signed in.
            koin = startProgram()
            assertEquals(account, server.accounts.callerOf(waitForSession().accessToken()))
            koin.get<AuthSession>().clearSession()
            endProgram(koin)
            koin = startProgram()
            assertEquals(null, koin.get<AuthSession>().snapshot().value)
            endProgram(koin)
        } finally {
            runCatching { stopKoin() }
            System.clearProperty(DatabaseLocation.DATA_DIR_PROPERTY)
            System.clearProperty(CloudLibraryApi.SERVER_URL_PROPERTY)
            dataFolder.deleteRecursively()
            server.close()
        }
    }

    @Test
    fun theSubscriptionPageOffersNoPlanAndAnAccountCreatedThereIsTheServersFreeAccountShownOnTheAccountPage() {
        val server = AppServerStub.start()
        val dataFolder = Files.createTempDirectory("account").toFile()
        System.setProperty(CloudLibraryApi.SERVER_URL_PROPERTY, server.url)
        System.setProperty(DatabaseLocation.DATA_DIR_PROPERTY, dataFolder.path)
        val koin = initKoin(
            coreModule, module { single(named("appVersion")) { "test" } }, databaseModule, dataModule,
            domainModule, playbackModule, syncModule, platformModule, networkModule, integrationsModule,
            analyticsModule, updateModule, uiModule,
        ).koin.also { it.skipOnboarding() }
        val session = koin.get<AuthSession>()
        try {
            runComposeUiTest {
                // The supporter card's turning never lets the test's clock settle: it rests here.
                setContent { ProvideSauceBossCardMotion(enabled = false) { App(null, {}, {}) } }
                onNodeWithTag(TestTags.sidebarItem("workspace:settings")).performClick()
                onNodeWithTag(TestTags.nav("subscription")).performClick()
                fun fill(vararg values: String) = values.forEachIndexed { i, value -> onAllNodes(hasSetTextAction() and hasAnyAncestor(hasTestTag("ui-shell:auth-dialog")))[i].performTextInput(value) }

                // Signed out, the subscription page offers no plan (billing answers unpaid) and Log in.
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Get Tangle perks").fetchSemanticsNodes().isNotEmpty() }
                // Become a supporter opens the supporter dialog, which has no offer to show.
                onNodeWithTag("ui-shell:settings:subscription:subscribe").performClick()
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("supporter-offer-failed").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("Continue without supporting").performClick()
                onNodeWithTag("ui-shell:settings:subscription:sign-in").performClick()
                onNodeWithTag("ui-shell:auth-dialog:sign-up").performClick()
                fill("mia@example.com", "Tr1cky-Passw0rd!", "Tr1cky-Passw0rd!")
                onNodeWithTag("ui-shell:auth-dialog:primary").performClick()
                waitUntil(timeoutMillis = 10_000) { session.state.value is AuthState.ActiveSession }
                val account = session.state.value as AuthState.ActiveSession
                // The server knows the session's token as the new account's; the account is a free one.
                assertEquals(account.accountId, server.accounts.callerOf(account.accessToken()))
                assertEquals(UserTier.FREE, account.tier)
                assertFalse(runBlocking { session.hasSupporterAccess(force = true) })
                // Signed in, the page (now My perks) no longer offers Log in.
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("ui-shell:settings:subscription:sign-in").fetchSemanticsNodes().isEmpty() }
                // The account page shows the account and, as billing answers unpaid, no membership.
                onNodeWithTag(TestTags.nav("account")).performClick()
                onNodeWithTag("settings-account-identity").assertExists()
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Membership inactive", substring = true).fetchSemanticsNodes().isNotEmpty() }
                // The server named the account after its email; Change renames it there, and the page shows the new name.
                onNodeWithText("@mia").assertExists()
                onNodeWithTag("settings-account-change-username").performClick()
                onNode(hasSetTextAction() and (hasTestTag("ui-shell:username-input") or hasAnyAncestor(hasTestTag("ui-shell:username-input")))).performTextInput("mia.b")
                onNodeWithTag("ui-shell:username-save").performClick()
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("@mia.b").fetchSemanticsNodes().isNotEmpty() }

                onNodeWithTag("settings-account-log-out").performClick()
                onNodeWithTag("settings-account-log-in").performClick()
                // An empty password is caught by the form; a wrong one is refused by the server.
                onNodeWithTag("ui-shell:auth-dialog:primary").performClick()
                onNodeWithText("Enter your password.").assertExists()
                fill("", "wrong-password")
                onNodeWithTag("ui-shell:auth-dialog:primary").performClick()
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Email or password is incorrect.").fetchSemanticsNodes().isNotEmpty() }
                assertFalse(session.state.value is AuthState.ActiveSession)
            }
        } finally {
            runBlocking { koin.get<CoroutineScope>(named("AppScope")).coroutineContext.job.cancelAndJoin() }
            koin.getOrNull<LibraryDatabase>()?.close()
            stopKoin()
            System.clearProperty(DatabaseLocation.DATA_DIR_PROPERTY)
            System.clearProperty(CloudLibraryApi.SERVER_URL_PROPERTY)
            dataFolder.deleteRecursively()
            server.close()
        }
    }
}
