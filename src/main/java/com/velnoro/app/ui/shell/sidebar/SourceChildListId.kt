/*
 * A key compared by value, made of a prefix, source type, source id and idAtSource.
 */
package com.velnoro.app.ui.shell.sidebar

internal data class SourceChildListId(
    val prefix: String,
    val sourceType: String,
    val sourceId: Long,
    val idAtSource: String,
)
