package com.velnoro.app.ui.shell.syncresolve

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Provides [SyncReviewMatching] down the sync_review Composable tree without threading a
 * parameter through every intermediate Composable. Defaults to null.
 */
internal val syncReviewMatchingLocal: ProvidableCompositionLocal<SyncReviewMatching?> =
    staticCompositionLocalOf { null }
