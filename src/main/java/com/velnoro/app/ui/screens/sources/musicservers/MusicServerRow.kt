/*
 * Holds what one OpenSubsonic source row shows: the source and optional profile, sign-in and
 * reachability flags, library counts, and sync progress as a done count against an optional total.
 */
package com.velnoro.app.ui.screens.sources.musicservers

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.platform.opensubsonic.OpenSubsonicProfile
import kotlin.time.Instant

data class MusicServerRow(
    val source: Source.OpenSubsonic,
    val profile: OpenSubsonicProfile?,
    val signedIn: Boolean,
    val signInRejected: Boolean,
    val ownsLibrary: Boolean?,
    val counts: MusicServerCounts,
    val lastSyncedAt: Instant?,
    val syncing: Boolean,
    val syncDone: Int,
    val syncTotal: Int?,
    val unreachable: Boolean,
    val uploadsMissing: Boolean,
) {
    /**
     * These getters only mirror the constructor flags under is-prefixed names.
     */
    val isSignedIn: Boolean get() = signedIn
    val isSignInRejected: Boolean get() = signInRejected
    val isUnreachable: Boolean get() = unreachable
    val isUploadsMissing: Boolean get() = uploadsMissing
}
