package com.velnoro.p3.app.background

/**
 * A piece of long-running work, described by its kind, a title, an optional detail line and
 * an optional progress value.
 */
data class BackgroundWork(
    val kind: BackgroundWorkKind,
    val title: String,
    val detail: String?,
    val progress: Float?,
    val requiresAttention: Boolean = false,
)

/** What a [BackgroundWork] is: a platform sync, a download or the cloud library's backup. */
enum class BackgroundWorkKind {
    PlatformSync,
    Download,
    Backup,
}
