package com.velnoro.app.ui.shell.settings

import com.velnoro.music.ui.designsystem.icons.SourceKind

/**
 * Single source entry in the Settings source rows block.
 *
 *  - [destination]: the [SettingsDestination.MusicSource] the row navigates to.
 *  - [label]: the source name the row renders.
 *  - [available]: `true` when the destination is wired to a real screen;
 *    `false` renders the row disabled.
 */
data class SettingsSourceNavRow(
    val destination: SettingsDestination.MusicSource,
    val label: String,
    val sourceKind: SourceKind,
    /** `true` when the destination has a real screen mounted. */
    val available: Boolean,
    val trailingStatus: SettingsItemTrailingType?,
    val badgeLabel: String?,
    val accessibleName: String?,
    val readOnly: Boolean,
)
