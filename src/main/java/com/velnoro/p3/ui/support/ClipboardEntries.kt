/*
 * Adapts strings for the Compose clipboard by wrapping them in an AWT StringSelection, which
 * ClipboardCopier passes to setClipEntry.
 */
package com.velnoro.p3.ui.support

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import java.awt.datatransfer.StringSelection

/** Wraps the string as a plain-text clip entry. */
@OptIn(ExperimentalComposeUiApi::class)
internal fun String.toClipEntry(): ClipEntry = ClipEntry(StringSelection(this))

internal suspend fun Clipboard.readClipboardText(): String? = null
