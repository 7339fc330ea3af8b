/*
 * Lists the shell's workspaces as a sealed set of singleton objects, each with a fixed display
 * label and a one-line description. Because the interface is sealed, a `when` over ShellWorkspace
 * can be exhaustive with no else branch, so any new workspace must be handled in each such `when`.
 */
package com.velnoro.p3.ui.shell.workspace

/** Shell workspace identifiers. */
sealed interface ShellWorkspace {
    val label: String
    val description: String

    data object Library : ShellWorkspace {
        override val label: String = "Library"
        override val description: String =
            "Primary browsing and organization workspace."
    }

    /**
     * This label matches the mode text passed to the context bars in ApplicationShellSingletons.
     */
    data object SyncAndResolve : ShellWorkspace {
        override val label: String = "Sync & resolve"
        override val description: String =
            "Maintenance workspace for sync review and duplicate resolution."
    }

    data object CombineLists : ShellWorkspace {
        override val label: String = "Combine lists"
        override val description: String =
            "Nested maintenance workspace for combining lists across platforms."
    }

    data object ResolveDuplicates : ShellWorkspace {
        override val label: String = "Resolve Duplicates"
        override val description: String =
            "Nested maintenance workspace for duplicate review."
    }

    data object DesignSystemGallery : ShellWorkspace {
        override val label: String = "Design System Gallery"
        override val description: String =
            "Development workspace for reviewing design-system components."
    }
}
