package com.velnoro.p3.platform.restore

/** How restoring the library from a backup ended. */
sealed class RestoreResult {
    data object RestoreSuccess : RestoreResult()

    data class Failed(val reason: RestoreFailure, val message: String? = null, val cause: Throwable? = null) : RestoreResult() {
        val failure: RestoreFailure get() = reason
    }
}

/** Why a restore failed. A file that is not a valid backup is InvalidFile, the same as [InvalidBackup]. */
enum class RestoreFailure {
    WrongFileType, InvalidBackup, FileNotFound, PermissionDenied, ReadError, IncompatibleVersion,
    DatabaseRestoreFailed, SettingsRestoreFailed, CopyFailed, ExtractionFailed, Unexpected;

    companion object {
        val InvalidFile = InvalidBackup
    }
}
