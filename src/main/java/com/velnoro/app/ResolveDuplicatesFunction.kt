/*
 * Binds openResolveDuplicates on the given WorkspaceViewModel into a no-argument callback.
 */
package com.velnoro.app

import com.velnoro.p3.ui.shell.workspace.WorkspaceViewModel

internal fun ResolveDuplicatesFunction(viewModel: WorkspaceViewModel): () -> Unit =
    viewModel::openResolveDuplicates
