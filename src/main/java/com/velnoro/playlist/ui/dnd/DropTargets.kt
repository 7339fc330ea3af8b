/*
 * Keeps drop targets in a Compose snapshot list and resolves a pointer offset to a target whose
 * bounds contain it.
 */
package com.velnoro.playlist.ui.dnd

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.geometry.Rect
import com.velnoro.p3.domain.core.Tag

object DropTargets {
    data class Target(
        val id: String,
        val tag: Tag,
        val bounds: Rect,
        val onDrop: (Tag, List<Long>) -> Unit
    )

    private val targets = mutableStateListOf<Target>()

    fun findTargetAt(offset: androidx.compose.ui.geometry.Offset): Target? {
        /**
         * Where bounds overlap, the target earliest in the list wins; null means no target
         * contains the offset.
         */
        return targets.find { it.bounds.contains(offset) }
    }
}
