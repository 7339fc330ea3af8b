/*
 * String callback that forwards each argument to prioritizeMetric on the held
 * ShellSidebarController.
 */
package com.velnoro.app

import com.velnoro.app.ui.shell.sidebar.ShellSidebarController

private class PrioritizeMetricReference(
    private val ext: ShellSidebarController,
) : (String) -> Unit {
    override fun invoke(p1: String) = ext.prioritizeMetric(p1)
}
