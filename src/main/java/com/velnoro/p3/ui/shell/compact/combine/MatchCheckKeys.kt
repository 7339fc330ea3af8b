/*
 * Builds prefixed string keys for match-check track, play, use-rejected and buy controls from a
 * track key.
 */
package com.velnoro.p3.ui.shell.compact.combine

object MatchCheckKeys {
    fun trackKey(key: String): String = "ui-shell:compact-match-check:track:$key"

    fun playKey(key: String): String = "ui-shell:compact-match-check:play:$key"

    fun useRejectedKey(key: String): String = "ui-shell:compact-match-check:use-rejected:$key"

    fun buyKey(key: String): String = "ui-shell:compact-match-check:buy:$key"

    /**
     * Button keys use kind.name, not a track key.
     */
    fun actionKey(kind: MatchCheckActionKind): String = "ui-shell:compact-match-check:${kind.name}"
}
