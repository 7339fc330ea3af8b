package com.velnoro.p3.ui.designsystem.motion

import androidx.compose.runtime.ProvidableCompositionLocal

/** [com.velnoro.p3.ui.designsystem.tokens.LocalReduceMotion], for callers that import it from here. */
val LocalReduceMotion: ProvidableCompositionLocal<Boolean>
    get() = com.velnoro.p3.ui.designsystem.tokens.LocalReduceMotion
