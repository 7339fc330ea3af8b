package com.velnoro.app.ui.shell.dialogs

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import com.velnoro.trackmatch.ui.shell.combine.CombineReviewCallbacks

/**
 * On dispose, passes [listId] to the callback currently held in [state], if any.
 */
class CombineListDisposer(
    private val listId: String,
    private val state: State<CombineReviewCallbacks?>
) : DisposableEffectResult {
    /**
     * Reads the callback when dispose runs, not when the disposer was built, so the latest
     * closeReview gets the id. If the state value or closeReview is null, nothing happens.
     */
    override fun dispose() {
        state.value?.closeReview?.invoke(listId)
    }
}
