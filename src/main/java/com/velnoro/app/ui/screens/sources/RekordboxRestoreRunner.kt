package com.velnoro.app.ui.screens.sources

import com.velnoro.p3.platform.rekordbox.RekordboxBackup
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

private class RekordboxRestoreRunner(
    private val action: Ref.ObjectRef<(suspend (RekordboxBackup) -> Unit)?>,
    private val backup: RekordboxBackup,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The action is assigned after this runner is created, like a lateinit local.
        val function = action.element
            ?: throw UninitializedPropertyAccessException("lateinit property  has not been initialized")
        // The backup passed at construction is used, not one read at call time.
        function(backup)
    }
}
