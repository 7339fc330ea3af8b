package com.velnoro.p3.domain.sync.collection

import com.velnoro.p3.api.auth.UserTier
import com.velnoro.p3.api.sync.CloudLibraryApi
import com.velnoro.p3.data.preferences.PreferenceFile
import com.velnoro.p3.data.preferences.PreferencesRepositoryImpl
import com.velnoro.p3.data.room.LibraryDatabase
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.TrackEntity
import com.velnoro.p3.platform.auth.AuthSession
import com.velnoro.p3.platform.auth.AuthState
import com.velnoro.server.AppServerStub
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class CloudLibrarySyncTest {
    private val server = AppServerStub.start()
    private val folder = Files.createTempDirectory("cloud").toFile()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Sign-in is another part's stand-in; the test signs in as [account], a supporter or not. */
    private class SignedIn(account: String, private val supporter: Boolean) : AuthSession {
        override val state: StateFlow<AuthState> = MutableStateFlow(AuthState.ActiveSession(account, "$account@example.org", "token-$account"))
        override val storedCredentials = MutableStateFlow<AuthSession.Credentials?>(null)
        override val tier = MutableStateFlow<UserTier?>(if (supporter) UserTier.PAID else UserTier.FREE)
        override val pendingAccount = MutableStateFlow<AuthSession.PendingAccount?>(null)
        override fun snapshot(): StateFlow<AuthSession.SessionSnapshot?> = MutableStateFlow(null)
        override fun saveSession(userId: String, email: String, accessToken: String, refreshToken: String, tier: UserTier?) = Unit
        override fun updateSession(userId: String, accessToken: String, refreshToken: String, tier: UserTier?) = Unit
        override fun clearSession() = Unit
        override suspend fun refresh() = true
        override suspend fun refreshTier() = Unit
        override suspend fun requiresMigration(force: Boolean) = false
        override suspend fun hasSupporterAccess(force: Boolean) = supporter
    }

    private inner class Device(name: String) {
        val database = LibraryDatabase(File(folder, "$name.db"))
        val settings = PreferenceFile(File(folder, "$name.json"))
        fun sync(account: String, supporter: Boolean = true) = CloudLibrarySync(
            CloudLibraryApi({ server.url }), database, SignedIn(account, supporter),
            PreferencesRepositoryImpl(settings), settings, scope,
        )
        fun titles() = database.trackDao.getLibraryTracks().map { it.title }
    }

    private fun Device.addTrack(title: String) {
        val source = database.sourceInstanceDao.getAll().firstOrNull()?.id
            ?: database.sourceInstanceDao.insert(SourceInstanceEntity(type = "LocalFolder", name = "Music", location = "/music"))
        val track = database.trackDao.insert(TrackEntity(title = title, artists = "Ann"))
        database.trackDao.insertSourceTrack(SourceTrackEntity(trackId = track, sourceId = source, idAtSource = "$title.flac", title = title))
    }

    @AfterTest
    fun close() {
        scope.cancel()
        server.close()
    }

    @Test
    fun aLibraryUploadedOnOneDeviceIsRestoredOnAnEmptyOne() = runBlocking {
        val first = Device("first")
        first.addTrack("Alpha")
        first.sync("ann").runSync()

        val second = Device("second")
        val sync = second.sync("ann")
        sync.runSync()
        assertEquals(listOf("Alpha"), second.titles())
        assertEquals(CollectionRestorePhase.Completed, (sync.status as StateFlow).value.phase)

        // A change on the second device reaches the first.
        second.addTrack("Beta")
        sync.runSync()
        first.sync("ann").runSync()
        assertEquals(listOf("Alpha", "Beta"), first.titles())
    }

    @Test
    fun withoutSupporterAccessNothingIsUploaded() = runBlocking {
        val device = Device("free")
        device.addTrack("Alpha")
        val sync = device.sync("bob", supporter = false)
        sync.runSync()
        assertFalse(sync.hasLibrary())
        assertFalse(device.sync("bob").hasLibrary())
        // Nor does a change wait to be saved, so closing the program doesn't ask to finish a sync.
        sync.startSync()
        delay(500)
        device.addTrack("Beta")
        delay(1000)
        assertFalse(sync.syncDebugStatus.value.hasBacklog)
    }

    @Test
    fun anotherAccountHoldsTheSyncUntilTheUserChooses() = runBlocking {
        val other = Device("other")
        other.addTrack("Cloud")
        other.sync("carol").runSync()

        val device = Device("mine")
        device.addTrack("Mine")
        device.sync("dave").runSync()
        val switched = device.sync("carol")
        switched.runSync()
        assertEquals(CollectionSyncAccountSwitchGate.GateState("dave", "carol"), (switched.state() as StateFlow).value)
        assertEquals(listOf("Mine"), device.titles())

        assertTrue(switched.applyChoice(CollectionSyncAccountSwitchGate.Choice.REPLACE_FROM_CLOUD))
        assertNull((switched.state() as StateFlow).value)
        switched.runSync()
        assertEquals(listOf("Cloud"), device.titles())
    }
}
