/*
 * Adapts the combine view model's pick cancellation into a no-argument callback.
 */
package com.velnoro.app

import com.velnoro.trackmatch.ui.shell.combine.CombineViewModel

internal class CancelPickRef(private val combine: CombineViewModel) : () -> Unit {
    override fun invoke() {
        combine.cancelPick()
    }
}
