/*
 * Holds an observable sidebar scroll offset, Offset.Unspecified until first assigned; readers
 * recompose when it changes.
 */
package com.velnoro.app.ui.shell.sidebar

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

class SidebarScrollOffsetState {
    var scrollOffset: Offset by mutableStateOf(Offset.Unspecified)
}
