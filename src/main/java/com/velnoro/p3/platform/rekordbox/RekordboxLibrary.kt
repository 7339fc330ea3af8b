package com.velnoro.p3.platform.rekordbox

/** Whether a folder holds a Rekordbox library that the app can read. */
sealed interface RekordboxLibrary {
    val path: String

    data class ConnectResultConnected(override val path: String) : RekordboxLibrary

    data class ConnectResultFailed(override val path: String, val errorText: String) : RekordboxLibrary
}
