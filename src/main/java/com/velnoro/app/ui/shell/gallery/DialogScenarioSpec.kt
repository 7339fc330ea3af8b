/*
 * Describes one dialog scenario. The title, body and both button labels must be given. Width, body
 * mode, footer layout, subtitle, the dismiss control and the destructive flag default to Compact,
 * Inset, Standard, none, hidden and false.
 */
package com.velnoro.app.ui.shell.gallery

import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooterLayout
import com.velnoro.p3.ui.designsystem.components.TangleDialogWidth

data class DialogScenarioSpec(
    val title: String,
    val body: String,
    val primaryLabel: String,
    val dismissLabel: String,
    val width: TangleDialogWidth = TangleDialogWidth.Compact,
    val bodyMode: TangleDialogBodyMode = TangleDialogBodyMode.Inset,
    val footerLayout: TangleDialogFooterLayout = TangleDialogFooterLayout.Standard,
    val subtitle: String? = null,
    val showDismissControl: Boolean = false,
    val destructive: Boolean = false,
)
