/*
 * Compose effect cleanup that detaches one callback from a shared predicate's filter slot.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.runtime.DisposableEffectResult
import com.velnoro.player.ui.shell.compact.CompactLongPredicate

class CallbackDisposable(
        private val predicate: CompactLongPredicate,
        private val callback: (Long) -> Boolean,
    ) : DisposableEffectResult {

        override fun dispose() {
            // The identity check leaves alone a filter installed later by another effect; only
            // this callback gets cleared.
            if (predicate.filter === callback) predicate.filter = null
        }
    }
