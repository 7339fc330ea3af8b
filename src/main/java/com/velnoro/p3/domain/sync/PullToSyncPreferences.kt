package com.velnoro.p3.domain.sync

import com.velnoro.p3.data.preferences.PreferenceFile

/** Whether pulling a list down syncs it without asking, per kind of list: the user's choice, kept in the settings file. */
class PullToSyncPreferences(private val settings: PreferenceFile) {
    enum class Kind {
        Playlists,
        Sources;

        companion object {
            val PLAYLISTS get() = Playlists
            val SOURCES get() = Sources
        }
    }

    fun isEnabled(kind: Kind): Boolean = settings[key(kind)].toBoolean()

    fun setEnabled(kind: Kind, enabled: Boolean) {
        settings[key(kind)] = enabled.toString()
    }

    private fun key(kind: Kind): String = "pull_to_sync_${kind.name.lowercase()}"
}
