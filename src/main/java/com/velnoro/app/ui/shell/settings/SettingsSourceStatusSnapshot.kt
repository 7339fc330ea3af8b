/*
 * Keys two maps by music source: an optional trailing item type and a retained flag.
 */
package com.velnoro.app.ui.shell.settings

import com.velnoro.app.ui.shell.settings.SettingsDestination.MusicSource

internal data class SettingsSourceStatusSnapshot(
    val trailing: Map<MusicSource, SettingsItemTrailingType?>,
    val retained: Map<MusicSource, Boolean>,
)
