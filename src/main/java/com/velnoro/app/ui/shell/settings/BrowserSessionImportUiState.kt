package com.velnoro.app.ui.shell.settings

import com.velnoro.p3.domain.playback.browsersession.BrowserSessionImportStep
import com.velnoro.p3.domain.playback.browsersession.SessionUiModel

/** State for the Browser-session import step of the import wizard. */
data class BrowserSessionImportUiState(
    /** Which browser-session screen is showing. */
    val step: BrowserSessionImportStep? = null,
    /** True while a request is in flight. */
    val busy: Boolean = false,
    /** The per-platform copy shown on the settings surface. */
    val settingsCopy: SessionUiModel? = null,
)
