/*
 * Groups callbacks where choosing a file takes no argument, while reimport and both detach actions
 * receive the Spotify CSV source.
 */
package com.velnoro.app.ui.shell.settings

import com.velnoro.p3.domain.core.Source

data class SettingsSpotifyCsvSourceTabActions(
    val onChooseFile: () -> Unit,
    val onReimport: (Source.SpotifyCsv) -> Unit,
    val onDetach: (Source.SpotifyCsv) -> Unit,
    val onDetachAndDelete: (Source.SpotifyCsv) -> Unit,
)
