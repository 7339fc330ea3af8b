package com.velnoro.p3.domain.update

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.logging.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json

/** The update channel a build follows, such as "desktop_direct". */
@JvmInline
value class UpdateChannel(val name: String)

fun updateChannel(name: String): UpdateChannel = UpdateChannel(name)

/** Tells whether a newer version of the program can be installed. */
interface UpdateChecker {
    fun updateAvailable(): Flow<Boolean>
}

/** Checks for updates and has them installed. */
interface UpdateManager : UpdateChecker

/**
 * Whether an update waits to be installed, for the whole program, and the handler that closes the
 * window for it. Asking the update server is the update client's work (a later part); until it
 * reports an update, none is available.
 */
object UpdateAvailabilityChecker {
    private val available = MutableStateFlow(false)

    @Volatile
    private var closeHandler: (() -> Unit)? = null

    fun isAvailable(): Boolean = available.value

    /** The handler that closes the window when an update is to be installed. */
    fun register(handler: () -> Unit) {
        closeHandler = handler
    }

    /** Drops a close that an update asked for, after the user chose to stay. */
    fun cancelPendingClose() {
        closeHandler = null
    }

    fun create(
        installedVersionName: String,
        prefsRepo: PreferencesRepository,
        feedbackSink: FeedbackSink,
        logger: AppLogger,
        json: Json,
        recheckScope: CoroutineScope,
        installer: UpdateInstaller,
        channel: UpdateChannel,
    ): UpdateManager = object : UpdateManager {
        override fun updateAvailable(): Flow<Boolean> = available
    }
}

/**
 * Self-update of dev builds through tangle-dev:// links. Fetching dev builds is the update
 * client's work (a later part): until then no build is staged, so no link applies one and polling
 * offers none.
 */
class DevUpdateService {
    /** Applies the staged build that [link] names; true when the program should quit for it. */
    fun applyFromDeepLink(link: String): Boolean = false

    /** Offers each new dev build's link to [onLink]. */
    fun startPolling(onLink: (String) -> Unit) = Unit
}
