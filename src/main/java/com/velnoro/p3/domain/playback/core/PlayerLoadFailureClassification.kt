package com.velnoro.p3.domain.playback.core

/** Why the file player could not load a track; the player bar's error card and analytics tell them apart. */
enum class PlayerLoadFailureClassification {
    /** The file is not where the library says it is. */
    FILE_MISSING,

    /** The file is there but this program may not read its folder; the user has to choose the folder once. */
    FOLDER_ACCESS_NEEDED,

    /** The file is read but its audio format can't be decoded. */
    DECODE_UNSUPPORTED,

    /** The sound device is there but could not be opened (taken by another program). */
    LINE_UNAVAILABLE,

    UNKNOWN,
}
