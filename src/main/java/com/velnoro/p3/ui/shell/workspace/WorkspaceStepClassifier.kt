package com.velnoro.p3.ui.shell.workspace

object WorkspaceStepClassifier {
    /**
     * True for SyncAndResolve and the two steps that openers stack under it.
     */
    fun isNestedStep(step: ShellWorkspace): Boolean =
        step == ShellWorkspace.SyncAndResolve ||
            step == ShellWorkspace.ResolveDuplicates ||
            step == ShellWorkspace.CombineLists
}

/** Whether this step belongs to the Sync & resolve workspace (itself or a step nested under it). */
val ShellWorkspace.isWithinSyncWorkspace: Boolean
    get() = WorkspaceStepClassifier.isNestedStep(this)
