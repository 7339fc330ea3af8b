/*
 * Describes a settings page header and its layout options as one immutable value, where only title
 * and subtitle have no default.
 */
package com.velnoro.app.ui.shell.settings

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * The actions list defaults to empty, so a header may carry no buttons at all.
 */
data class SettingsPageHeader(
    val title: String,
    val subtitle: String,
    val compactSubtitle: String? = null,
    val titleBadge: String? = null,
    val showHeader: Boolean = true,
    val contentMaxWidth: Dp? = null,
    val fullBleedMainContent: Boolean = false,
    val centerContentVertically: Boolean = false,
    val subtitleColor: Color? = null,
    val statusVisible: Boolean = true,
    val detailsVisible: Boolean = true,
    val actions: List<SettingsPageHeaderAction> = emptyList()
)
