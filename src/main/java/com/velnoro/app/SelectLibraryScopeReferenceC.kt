/*
 * Callback that hands each String argument to selectScope of the held LibraryStateHolder.
 */
package com.velnoro.app

import com.velnoro.app.ui.shell.library.LibraryStateHolder

private class SelectLibraryScopeReferenceC(
    private val ext: LibraryStateHolder,
) : (String) -> Unit {
    override fun invoke(p1: String) = ext.selectScope(p1)
}
