/*
 * Binds openCombineLists on the given WorkspaceViewModel into a no-argument callback.
 */
package com.velnoro.app

import com.velnoro.p3.ui.shell.workspace.WorkspaceViewModel

internal fun CombineListsFunction(viewModel: WorkspaceViewModel): () -> Unit =
    viewModel::openCombineLists
