package com.velnoro.app.ui.screens.sources.musicservers

import com.velnoro.p3.platform.opensubsonic.OpenSubsonicConnectError

/**
 * Maps each connect error to the form field it is shown under; the words for it live in
 * [MusicServerTexts].
 */
internal fun fieldFor(error: OpenSubsonicConnectError): MusicServerErrorField = when (error) {
    // Errors about where or what the server is go under the address field.
    OpenSubsonicConnectError.Exhausted,
    OpenSubsonicConnectError.Unreachable,
    OpenSubsonicConnectError.MintedFromPassword,
    -> MusicServerErrorField.Address

    // Rejected passwords or API keys go under the password field.
    OpenSubsonicConnectError.InvalidCredentials,
    OpenSubsonicConnectError.Unsupported,
    -> MusicServerErrorField.Password

    // Token errors come from Funkwhale and go under the token field.
    OpenSubsonicConnectError.NoUserPermissions,
    OpenSubsonicConnectError.InvalidToken,
    -> MusicServerErrorField.Token
}
