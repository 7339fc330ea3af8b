/*
 * Holds four remembered boolean states for showing and disabling the left and right menus, and
 * hands each to content through its own composition local so nested composables share and can
 * change them.
 */
package com.velnoro.fileimport.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

@Composable
fun AppWindowStateProvider(content: @Composable () -> Unit) {
    // Starts with only the left menu shown.
    val visibleLeftMenu = remember { mutableStateOf(true) }
    val visibleRightMenu = remember { mutableStateOf(false) }
    val disableLeftMenu = remember { mutableStateOf(false) }
    val disableRightMenu = remember { mutableStateOf(false) }

    CompositionLocalProvider(
        LocalLeftMenuVisible provides visibleLeftMenu,
        LocalRightMenuVisible provides visibleRightMenu,
        LocalDisableLeftMenu provides disableLeftMenu,
        LocalDisableRightMenu provides disableRightMenu,
        content = content
    )
}
