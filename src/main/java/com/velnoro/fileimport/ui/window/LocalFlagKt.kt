/*
 * Static composition locals holding mutable visibility flags for the left and right menus; reading
 * either one without a provider throws.
 */
package com.velnoro.fileimport.ui.window

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.staticCompositionLocalOf

val LocalLeftMenuVisible = staticCompositionLocalOf<MutableState<Boolean>> {
    error("LocalLeftMenuVisible not provided")
}

val LocalRightMenuVisible = staticCompositionLocalOf<MutableState<Boolean>> {
    error("LocalRightMenuVisible not provided")
}
