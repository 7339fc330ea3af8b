package com.velnoro.app.ui.shell.library

/** Which cloud-library sync the footer tells of, if any. */
enum class LibraryCloudSyncStatus {
    Hidden,
    FirstDeviceRestore,
    QuietCatchUp,
    OneOffChange,
}
