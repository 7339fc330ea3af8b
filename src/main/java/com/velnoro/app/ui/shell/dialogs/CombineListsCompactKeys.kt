/*
 * Builds string keys for the compact pick screen by adding a section name or platform name to a
 * fixed prefix.
 */
package com.velnoro.app.ui.shell.dialogs

import com.velnoro.music.ui.designsystem.icons.SourceKind

/**
 * Stable keys for the compact pick screen.
 */
object CombineListsCompactKeys {
    fun sectionKey(section: String): String = "combine-lists-compact:section:$section"

    /**
     * A null platform maps to "all", so platformKey(null) returns
     * "combine-lists-compact:platform:all".
     */
    fun platformKey(platform: SourceKind?): String =
        "combine-lists-compact:platform:${platform?.name ?: "all"}"
}
