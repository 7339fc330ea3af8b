/*
 * Describes one multi-select filter option: id and label are required, while tag, source,
 * sourceName, icon, dotColor and disabledReason default to null and isDisabled to false.
 */
package com.velnoro.p3.ui.shell.contextbar

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

import com.velnoro.p3.domain.core.Tag
import com.velnoro.music.ui.designsystem.icons.SourceKind

data class FilterMultiSelectOption(
    val id: String,
    val label: String,
    val tag: Tag? = null,
    val source: SourceKind? = null,
    val sourceName: String? = null,
    val icon: ImageVector? = null,
    val dotColor: Color? = null,
    val isDisabled: Boolean = false,
    val disabledReason: String? = null,
)
