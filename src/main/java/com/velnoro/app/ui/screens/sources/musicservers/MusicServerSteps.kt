package com.velnoro.app.ui.screens.sources.musicservers

/** The add-music-server dialog's steps: the server's address, then the account on it. */
enum class MusicServerConnectStep { Address, Details }

enum class FunkwhaleSignInPhase {
    /** The sign-in page is open in the browser. */
    Waiting,
    DidntFinish,
}

/** The connect form's field a connect error is shown under. */
enum class MusicServerErrorField { Address, Password, Token }

/** What a server's card shows, picked by cardStateFor. */
enum class MusicServerCardState {
    /** The source synced on another device; this one has no login for it. */
    AnotherDevice,
    LoginRejected,
    FirstSync,
    Unreachable,
    Empty,
    Synced,
}
