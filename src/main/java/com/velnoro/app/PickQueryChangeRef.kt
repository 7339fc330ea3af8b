/*
 * Forwards each change to the pick query text to the combine view model as a string callback.
 */
package com.velnoro.app

import com.velnoro.trackmatch.ui.shell.combine.CombineViewModel

internal class PickQueryChangeRef(private val combine: CombineViewModel) : (String) -> Unit {
    override fun invoke(query: String) {
        combine.onPickQueryChange(query)
    }
}
