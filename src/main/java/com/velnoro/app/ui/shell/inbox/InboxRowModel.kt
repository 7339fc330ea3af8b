/*
 * Holds the display-ready fields of one inbox row: preformatted text labels, optional artwork and
 * page URL, a status value, and the canPlay and keeping flags.
 */
package com.velnoro.app.ui.shell.inbox

import com.velnoro.p3.domain.core.ImageItem

data class InboxRowModel(
    val id: String,
    val title: String,
    val subtitle: String,
    val artist: String,
    val from: String,
    val kindLabel: String,
    val arrivedLabel: String,
    val statusLabel: String,
    val formatLabel: String,
    val ageLabel: String?,
    val artwork: ImageItem?,
    val status: InboxRowStatus,
    val canPlay: Boolean,
    val pageUrl: String?,
    val keeping: Boolean,
)
