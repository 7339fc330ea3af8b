/*
 * Exposes a LibraryStateHolder as a function taking one LibraryVisualization; invoke hands that
 * value straight to selectVisualization with no checks of its own, and arity reports the single
 * parameter.
 */
package com.velnoro.app

import com.velnoro.app.ui.shell.library.LibraryStateHolder
import com.velnoro.app.ui.shell.library.LibraryVisualization
import kotlin.jvm.internal.FunctionBase

internal  class SelectVisualizationReference(
    receiver: LibraryStateHolder
) : (LibraryVisualization) -> Unit, FunctionBase<Unit> {
    override val arity: Int
        get() = 1

    override fun invoke(p1: LibraryVisualization): Unit = invokeSelectVisualization(p1)

    private val receiver = receiver

    fun invokeSelectVisualization(visualization: LibraryVisualization) {
        receiver.selectVisualization(visualization)
    }
}
