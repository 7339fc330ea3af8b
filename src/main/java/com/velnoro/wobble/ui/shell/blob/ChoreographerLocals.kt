package com.velnoro.wobble.ui.shell.blob

import androidx.compose.runtime.staticCompositionLocalOf

/** Supplies the dance timeline to blobs below; null when none is provided. */
val choreographerLocal = staticCompositionLocalOf<BlobTimeline?> { null }
