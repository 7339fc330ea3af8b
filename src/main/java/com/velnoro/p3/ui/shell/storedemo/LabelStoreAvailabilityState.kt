/*
 * Holds a label name with buy and open callbacks, the same inputs LabelStoreAvailabilityItem
 * takes.
 */
package com.velnoro.p3.ui.shell.storedemo

import androidx.compose.runtime.Stable

@Stable
class LabelStoreAvailabilityState(
    val labelName: String?,
    val buyAction: () -> Unit,
    val openAction: () -> Unit,
)
