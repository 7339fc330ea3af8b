package com.velnoro.app.ui.screens.sources

import com.velnoro.p3.domain.core.Source

/**
 * Exhaustive over Source.File subtypes, so a new subtype must be mapped here; Rekordbox and iTunes
 * sources show as local folders.
 */
internal fun fileSourceTypeOf(file: Source.File): FileSourceType = when (file) {
    is Source.File.LocalFolder -> FileSourceType.LocalFolder
    is Source.File.ExternalHarddrive -> FileSourceType.ExternalHarddrive
    is Source.File.USB -> FileSourceType.USB
    is Source.File.CD -> FileSourceType.CD
    is Source.File.RekordboxFile -> FileSourceType.LocalFolder // Map rekordbox to local folder for UI
    is Source.File.ITunesFile -> FileSourceType.LocalFolder // Map iTunes to local folder for UI
}
