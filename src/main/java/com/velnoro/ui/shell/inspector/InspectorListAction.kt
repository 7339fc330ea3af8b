/*
 * Describes one inspector list row: its label, optional icon and secondary text, trailing element,
 * loading flag and click handlers.
 */
package com.velnoro.ui.shell.inspector

import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.IntOffset

import com.velnoro.p3.ui.designsystem.components.TangleListItemTrailing
import com.velnoro.music.ui.designsystem.icons.SourceKind

data class InspectorListAction(
    val label: String,
    val icon: ImageVector?,
    val trailing: TangleListItemTrailing,
    val secondaryText: String? = null,
    val source: SourceKind? = null,
    val isLoading: Boolean = false,
    val testTag: String? = null,
    val onClick: () -> Unit = ::doNothing,
    /** Click handler that also receives an [IntOffset] position. */
    val onClickPositioned: ((IntOffset) -> Unit)? = null,
)

/**
 * Default for onClick, so an action built without a handler does nothing when clicked.
 */
private fun doNothing() = Unit
