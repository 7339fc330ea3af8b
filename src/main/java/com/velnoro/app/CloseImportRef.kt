/*
 * Exposes closing the import flow of one combine view model as a no-argument callback.
 */
package com.velnoro.app

import com.velnoro.trackmatch.ui.shell.combine.CombineViewModel

internal class CloseImportRef(private val combine: CombineViewModel) : () -> Unit {
    override fun invoke() {
        combine.closeImport()
    }
}
