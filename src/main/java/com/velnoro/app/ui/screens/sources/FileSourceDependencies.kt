package com.velnoro.app.ui.screens.sources

import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.domain.core.FileRepository
import com.velnoro.p3.domain.core.TagRepository

/**
 * Bundles the source importer, tag repository, file repository and analytics tracker.
 */
class FileSourceDependencies(
    val importer: FilesSourceViewModel,
    val sourceStore: TagRepository,
    val fileRepository: FileRepository,
    private val analytics: AnalyticsTracker,
)
