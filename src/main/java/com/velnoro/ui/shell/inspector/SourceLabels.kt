package com.velnoro.ui.shell.inspector

import com.velnoro.music.ui.designsystem.icons.SourceKind

/*
 * Resolves the user-facing display name for a [SourceKind] and produces
 * the matching "Open <source>" / "Open in <source>" label strings.
 */

/** Display name for [kind]; Spotify kinds map CSV imports to "Spotify", others use [label]. */
fun sourceLabel(kind: SourceKind, label: String): String {
    // A Spotify label containing "csv" in any case shows as plain "Spotify", the same as
    // SpotifyCsv.
    return when (kind) {
        SourceKind.SpotifyCsv -> "Spotify"
        SourceKind.Spotify -> if (label.contains("csv", ignoreCase = true)) "Spotify" else label
        else -> label
    }
}

/** True when [kind] is a branded source. */
fun isBrandedSource(kind: SourceKind): Boolean = when (kind) {
    // Listed kinds are unbranded; any kind not named here, including ones added later, counts as
    // branded.
    SourceKind.Generic,
    SourceKind.Files,
    SourceKind.MusicServer,
    SourceKind.MusicServerFunkwhale,
    SourceKind.MusicServerNavidrome,
    SourceKind.MusicServerAmpache,
    SourceKind.Web,
    SourceKind.Tangle,
    SourceKind.Overflow -> false
    else -> true
}

/** "Open Spotify"-style label. */
fun openLabel(kind: SourceKind, label: String): String =
    "Open ${sourceLabel(kind, label)}"

/** "Open in Spotify"-style label. */
fun openInLabel(kind: SourceKind, label: String): String =
    "Open in ${sourceLabel(kind, label)}"
