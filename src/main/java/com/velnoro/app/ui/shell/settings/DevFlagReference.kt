/*
 * A two-argument function object that stores the given on or off value for a DevOptionsFlag in the
 * captured DevOptionsStore through setEnabled.
 */
package com.velnoro.app.ui.shell.settings

import com.velnoro.p3.platform.features.DevOptionsFlag
import com.velnoro.p3.platform.features.DevOptionsStore

internal class DevFlagReference(
    private val store: DevOptionsStore,
) : (DevOptionsFlag, Boolean) -> Unit {
    override fun invoke(flag: DevOptionsFlag, enabled: Boolean) {
        store.setEnabled(flag, enabled)
    }
}
