/*
 * Optional label and click callback for a table action; both nullable.
 */
package com.velnoro.p3.ui.designsystem.components

data class TangleTableSourceAction(
    val label: String? = null,
    val onClick: (() -> Unit)? = null,
)
