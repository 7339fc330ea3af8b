package com.velnoro.app

import com.velnoro.p3.ui.shell.workspace.WorkspaceViewModel

// The Boolean result of navigateBack is discarded.
internal fun NavigateBackFunctionOne(viewModel: WorkspaceViewModel): () -> Unit =
    viewModel::navigateBack
