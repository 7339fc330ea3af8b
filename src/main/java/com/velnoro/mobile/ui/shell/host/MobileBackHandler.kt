package com.velnoro.mobile.ui.shell.host

/**
 * Whether a back handler is active. Never set on this platform, so it stays false.
 */
var backHandlerEnabled: Boolean = false
    /**
     * The private setter means only code in this file could change the flag, and nothing here
     * writes it.
     */
    private set

/**
 * Back interceptor for the given [target] while [enabled] is true. On this platform
 * it registers nothing and does nothing.
 *
 * @param enabled  Whether the handler is active.
 * @param target   Which navigation context this back belongs to; null by default.
 * @param onBack   Fired when the interceptor intercepts a Back event.
 */
@androidx.compose.runtime.Composable
fun MobileBackHandler(
    enabled: Boolean,
    target: BackHandlerTarget? = null,
    onBack: () -> Unit,
) {
}
