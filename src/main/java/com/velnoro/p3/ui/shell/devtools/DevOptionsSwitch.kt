package com.velnoro.p3.ui.shell.devtools

import com.velnoro.p3.platform.features.DevOptionsFlag

/**
 * One row in the general switches section of the Dev Options popover: a flag, its current checked state, the
 * callback that sets it, an optional test tag, and whether the row can be switched.
 */
internal class DevOptionsSwitch(
    val flag: DevOptionsFlag,
    val checked: Boolean,
    val onChange: (Boolean) -> Unit,
    val testTag: String? = null,
    val switchable: Boolean = true,
)
