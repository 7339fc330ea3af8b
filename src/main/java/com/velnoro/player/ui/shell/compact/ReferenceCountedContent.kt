/*
 * Pairs a composable content lambda with a usage counter kept in Compose state. Callers of
 * hasReferences therefore recompose whenever retain or release changes the count, and each retain
 * needs a matching release.
 */
package com.velnoro.player.ui.shell.compact

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/**
 * Holds composable content together with a reference count.
 */
@Stable
class ReferenceCountedContent(
    val content: @Composable (Modifier) -> Unit,
) {
    private var count by mutableIntStateOf(0)

    fun hasReferences(): Boolean = count > 0

    fun retain() {
        count++
    }

    fun release() {
        count--
    }
}
