/*
 * Names the release and track a purchase sheet is about; labelName may be null.
 */
package com.velnoro.p3.ui.shell.storedemo

import androidx.compose.runtime.Immutable

@Immutable
data class LabelPurchaseDemoRequest(
    val labelName: String?,
    val releaseName: String,
    val artist: String,
    val trackTitle: String,
    val trackKey: String,
)
