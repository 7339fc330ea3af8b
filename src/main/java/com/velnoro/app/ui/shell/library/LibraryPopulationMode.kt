package com.velnoro.app.ui.shell.library

/** What is filling the library right now; [LibrarySyncPolicy.populationModeFor] picks it. */
enum class LibraryPopulationMode {
    /** The first download of the cloud library onto this device. */
    FirstDeviceRestore,

    /** A cloud-library sync that runs beside the shown table. */
    QuietCollectionSync,

    /** A source of this machine or a service is syncing. */
    PlatformSync,

    /** Nothing is syncing. */
    Idle,
}
