package com.velnoro.p3.ui.shell.workspace

/**
 * True for SyncAndResolve and the two steps that openers stack under it.
 */
fun isNestedStep(step: ShellWorkspace): Boolean =
    step == ShellWorkspace.SyncAndResolve ||
        step == ShellWorkspace.ResolveDuplicates ||
        step == ShellWorkspace.CombineLists
