package com.velnoro.p3.domain.snackbar

/** The undo host under the name some callers import. */
typealias SnackbarHost = com.velnoro.p3.domain.undo.UndoController
