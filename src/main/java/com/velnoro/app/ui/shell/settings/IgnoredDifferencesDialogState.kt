package com.velnoro.app.ui.shell.settings

import com.velnoro.p3.domain.core.SourceType

/** State for the Restore-ignored-differences confirm dialog. */
data class IgnoredDifferencesDialogState(
    /** The platform whose ignored differences are restored. */
    val sourceType: SourceType? = null,
    /** Whether any ignored differences were removed. */
    val removedAny: Boolean = false,
)
