package com.velnoro.app.ui.shell.onboarding

/** Why a restore from a backup failed, as the restore's error dialog tells it. */
enum class RestoreErrorKind { WrongFileType, InvalidBackup, FileCannotBeRead, IncompatibleBackup, RestoreFailed }
