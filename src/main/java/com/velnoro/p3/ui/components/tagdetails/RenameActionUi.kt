/*
 * Holds visibility, enabled state and tooltip text for a rename action.
 */
package com.velnoro.p3.ui.components.tagdetails

data class RenameActionUi(
    val show: Boolean = false,
    val enabled: Boolean = false,
    val tooltipText: String = ""
)
