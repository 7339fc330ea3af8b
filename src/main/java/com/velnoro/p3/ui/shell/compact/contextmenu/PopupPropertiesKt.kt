package com.velnoro.p3.ui.shell.compact.contextmenu

import androidx.compose.ui.window.PopupProperties

/** A focusable popup that is not dismissed by clicks outside it and does not apply the
 *  platform insets. */
internal fun createPopupProperties() =
    PopupProperties(focusable = true, dismissOnClickOutside = false, usePlatformInsets = false)
