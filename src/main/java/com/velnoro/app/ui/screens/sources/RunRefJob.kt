/*
 * Invokes whatever suspend function the ref holds at run time with the stored backup, so
 * reassigning ref.element changes what runs.
 */
package com.velnoro.app.ui.screens.sources

import com.velnoro.p3.platform.rekordbox.RekordboxBackup
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

private class RunRefJob(
    private val ref: Ref.ObjectRef<suspend (RekordboxBackup) -> Unit>,
    private val backup: RekordboxBackup,
) {
    suspend fun runSuspend(scope: CoroutineScope) = ref.element.invoke(backup)
}
