/*
 * Display row for the purchase demo page, built by buildRows; key is the track id as a string.
 */
package com.velnoro.p3.ui.shell.storedemo

import androidx.compose.runtime.Immutable
import com.velnoro.p3.domain.core.ImageItem

/**
 * Tells Compose the row's fields never change once built.
 */
@Immutable
data class PurchaseDemoTrackRow(
    val key: String,
    val title: String,
    val artist: String,
    val artwork: ImageItem?,
    val status: PurchaseStatus,
)
