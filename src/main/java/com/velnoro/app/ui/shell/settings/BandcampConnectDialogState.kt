/*
 * Holds the Bandcamp connect dialog's text fields and section flags, with the profile section open
 * and full access closed at first.
 */
package com.velnoro.app.ui.shell.settings

data class BandcampConnectDialogState(
    val profileExpanded: Boolean = true,
    val fullAccessExpanded: Boolean = false,
    val profileUsername: String = "",
    val subsonicUsername: String = "",
    val subsonicPassword: String = "",
)
