package com.velnoro.app.ui.screens.sources

/** The kind of folder a file source reads, as the file source forms offer it. */
enum class FileSourceType {
    LocalFolder,
    ExternalHarddrive,
    USB,
    CD,
}
