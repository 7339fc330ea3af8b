package com.velnoro.app.ui.shell.dialogs

/** Whether a new list takes one of the offered sources or any number of them. */
enum class SourceSelectionMode { Single, Multiple }
