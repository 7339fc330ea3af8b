/*
 * Picks one folder from a suspending call and passes it on only when the result is not blank.
 */
package com.velnoro.p3.ui.shell.onboarding

import com.velnoro.p3.data.file.pickFolder
import kotlinx.coroutines.CoroutineScope

class FolderPickAction(
    private val onPicked: (String) -> Unit
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // A picker failure becomes a blank result, so it is skipped just like a cancelled pick.
        val selected = runCatching { pickFolder() }.getOrDefault("")
        if (selected.isNotBlank()) onPicked(selected)
    }
}
