package com.velnoro.p3.ui.jank

/** Launch options for UI performance runs, read from system properties or the environment. */
internal data class UiPerfLaunchOptions(
    val probe: Boolean = false,
    val scenario: String? = null,
    val exitAfterScenario: Boolean = false,
)
