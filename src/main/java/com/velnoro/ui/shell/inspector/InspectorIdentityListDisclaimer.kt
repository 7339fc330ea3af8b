package com.velnoro.ui.shell.inspector

/**
 * Disclaimer copy for [InspectorContent.List].
 */
data class InspectorIdentityListDisclaimer(
    val calloutText: String,
    val showCallout: Boolean = true,
    val pendingSyncLabel: String? = null,
    val pendingSyncSecondaryText: String? = null,
)
