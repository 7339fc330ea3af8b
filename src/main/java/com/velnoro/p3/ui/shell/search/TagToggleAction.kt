package com.velnoro.p3.ui.shell.search

import androidx.compose.runtime.MutableState
import com.velnoro.p3.domain.core.Tag
import kotlinx.coroutines.CoroutineScope

/**
 * Runs [action] for [tag] and, when it succeeds, removes the tag's
 * association key from [associationKeys] (if [enabled]) or adds it
 * (otherwise). On failure the set is left unchanged.
 */
internal class TagToggleAction(private val action: suspend (Tag, Boolean) -> Boolean, private val tag: Tag, private val enabled: Boolean, private val associationKeys: androidx.compose.runtime.MutableState<kotlin.collections.Set<kotlin.String>>) {
    suspend operator fun CoroutineScope.invoke() {
        // The set changes only after the action reports success, keeping it in step with the
        // stored state.
        val ok = action(tag, enabled)
        if (ok) {
            // An enabled tag is being switched off, so its key leaves the set.
            associationKeys.value = if (enabled) {
                associationKeys.value - tag.associationKey
            } else {
                associationKeys.value + tag.associationKey
            }
        }
    }
}
