package com.velnoro.tangle.ui.shell.compact.sharedplaylist

/** Stable keys for each [SharedListRowKind]. */
object SharedListRowKeys {
    /**
     * Built from the enum name, so renaming a SharedListRowKind constant changes its key.
     */
    fun rowKeyFor(kind: SharedListRowKind): String =
        "ui-shell:compact-shared-row:${kind.name}"
}
