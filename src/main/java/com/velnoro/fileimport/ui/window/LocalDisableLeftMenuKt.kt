/*
 * Composition local holding the left menu's mutable disable flag; reading it without a provider
 * throws.
 */
package com.velnoro.fileimport.ui.window

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf

val LocalDisableLeftMenu =
    compositionLocalOf<MutableState<Boolean>> {
        error("No LocalDisableLeftMenu provided")
    }
