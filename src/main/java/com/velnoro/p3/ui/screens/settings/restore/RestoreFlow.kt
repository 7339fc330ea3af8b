/*
 * Turns a database file pick into a restore: a cancelled pick gives null, and a failed pick
 * becomes RestoreResult.Failed without calling the repository. Only a successfully picked path
 * reaches restoreFrom. The picker's message and cause pass through unchanged.
 */
package com.velnoro.p3.ui.screens.settings.restore

import com.velnoro.p3.data.file.DbFilePickFailure
import com.velnoro.p3.data.file.PickResult
import com.velnoro.p3.data.file.pickDatabaseFile
import com.velnoro.p3.platform.restore.RestoreFailure
import com.velnoro.p3.platform.restore.RestoreRepository
import com.velnoro.p3.platform.restore.RestoreResult

/**
 * Lets the user pick a database file and restores from it through the
 * [RestoreRepository]. Returns null when the pick is cancelled.
 */
suspend fun restore(restoreRepository: RestoreRepository): RestoreResult? =
    when (val pick = pickDatabaseFile()) {
        PickResult.Cancelled -> null
        is PickResult.Error -> RestoreResult.Failed(
            reason = when (pick.failure) {
                DbFilePickFailure.PermissionDenied -> RestoreFailure.PermissionDenied
                DbFilePickFailure.NotFound -> RestoreFailure.FileNotFound
                DbFilePickFailure.Unreadable -> RestoreFailure.InvalidFile
                // Unreadable and InvalidFile both map to RestoreFailure.InvalidFile, so callers
                // cannot tell the two apart from the reason alone.
                DbFilePickFailure.InvalidFile -> RestoreFailure.InvalidFile
                DbFilePickFailure.CopyFailed -> RestoreFailure.CopyFailed
            },
            message = pick.message,
            cause = pick.cause,
        )
        is PickResult.Picked -> restoreRepository.restoreFrom(pick.path)
    }
