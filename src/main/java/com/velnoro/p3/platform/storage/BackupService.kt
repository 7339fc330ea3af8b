package com.velnoro.p3.platform.storage

/** The settings page reaches the one database backup under this name. */
typealias BackupService = com.velnoro.p3.platform.backup.BackupService
