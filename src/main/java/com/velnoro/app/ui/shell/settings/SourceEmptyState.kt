/*
 * Shows a per-source empty state by handing the model, callbacks and modifier straight to
 * SourceContract. It also maps each SourceKind to a SourceContractSource, or to null if there is
 * no match.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.velnoro.p3.ui.shell.sourcecontract.SourceContractCallbacks
import com.velnoro.p3.ui.shell.sourcecontract.SourceContract
import com.velnoro.p3.ui.shell.sourcecontract.SourceContractSource
import com.velnoro.p3.ui.shell.sourcecontract.SourceContractUiModel
import com.velnoro.music.ui.designsystem.icons.SourceKind

/**
 * Per-source empty state. Delegates to [SourceContract].
 */
@Composable
fun SourceEmptyState(
    uiModel: SourceContractUiModel,
    callbacks: SourceContractCallbacks,
    modifier: Modifier = Modifier,
) {
    SourceContract(model = uiModel, callbacks = callbacks, modifier = modifier)
}

/**
 * Eleven kinds map to a source of the same meaning. YouTube becomes YouTubeMusic, and Soundcloud
 * becomes SoundCloud. Any other kind reaches else and returns null, so callers must handle a
 * missing contract source.
 */
fun SourceKind.toContractSource(): SourceContractSource? = when (this) {
    SourceKind.Spotify -> SourceContractSource.Spotify
    SourceKind.SpotifyCsv -> SourceContractSource.SpotifyCsv
    SourceKind.AppleMusic -> SourceContractSource.AppleMusic
    SourceKind.ITunes -> SourceContractSource.ITunes
    SourceKind.YouTube -> SourceContractSource.YouTubeMusic
    SourceKind.Files -> SourceContractSource.Files
    SourceKind.Tidal -> SourceContractSource.Tidal
    SourceKind.Soundcloud -> SourceContractSource.SoundCloud
    SourceKind.Bandcamp -> SourceContractSource.Bandcamp
    SourceKind.Rekordbox -> SourceContractSource.Rekordbox
    SourceKind.Discogs -> SourceContractSource.Discogs
    else -> null
}
