/*
 * Lists the settings screens as a closed set of singleton objects, so a `when` over
 * SettingsDestination can cover every case without an else branch. Music sources sit under a
 * nested sealed interface, so code can match them as a group with `is MusicSource` or one by one.
 */
package com.velnoro.app.ui.shell.settings

/** Destinations of the settings screens. */
sealed interface SettingsDestination {
    /**
     * As data objects, destinations carry no arguments and print their own name from toString.
     */
    data object Subscription : SettingsDestination

    data object About : SettingsDestination

    data object Library2 : SettingsDestination

    data object Inbox : SettingsDestination

    data object Account : SettingsDestination

    data object Privacy : SettingsDestination

    data object Database : SettingsDestination

    data object BrowserExtension : SettingsDestination

    data object BetaFeatures : SettingsDestination

    /**
     * Each nested object is both a MusicSource and a SettingsDestination.
     */
    sealed interface MusicSource : SettingsDestination {
        data object Rekordbox : MusicSource

        data object Bandcamp : MusicSource

        data object Soundcloud : MusicSource

        data object File : MusicSource

        data object Spotify : MusicSource

        data object SpotifyCsv : MusicSource

        data object YouTube : MusicSource

        data object Discogs : MusicSource

        data object Tidal : MusicSource

        data object AppleMusic : MusicSource

        data object ITunes : MusicSource

        data object MusicServers : MusicSource
    }
}
