/*
 * Rescan button state; the label reads "Scanning…" while `scanning` is true.
 */
package com.velnoro.app.ui.shell.syncresolve

data class CompactSyncRescanUiModel(
    val enabled: Boolean,
    val scanning: Boolean,
) {
    val buttonLabel: String
        get() = if (scanning) "Scanning…" else "Scan again"
}
