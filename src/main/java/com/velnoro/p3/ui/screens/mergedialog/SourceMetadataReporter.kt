package com.velnoro.p3.ui.screens.mergedialog

import com.velnoro.p3.domain.core.ExternalPlaybackLauncher
import com.velnoro.p3.domain.core.Metadata
import com.velnoro.p3.domain.core.SourceType

/**
 * Composition-root helper that forwards metadata for the provided [SourceType]
 * to [ExternalPlaybackLauncher]. Nothing is reported while no source type is available.
 */
class SourceMetadataReporter(
  private val sourceTypeProvider: () -> SourceType?,
) {
  /** Reports the merged metadata for the given source key. */
  fun reportMetadata(
    sourceKey: String,
    metadata: List<Metadata>,
  ) {
    // With no source type available, nothing is reported and the launcher is never called.
    val sourceType = sourceTypeProvider()
      ?: return
    // The source key is passed as the launcher's source id, and the metadata list goes in as the
    // metadataJson argument.
    ExternalPlaybackLauncher.report(
      sourceType = sourceType,
      sourceId = sourceKey,
      metadataJson = metadata,
    )
  }

  /** Like [reportMetadata], but leaves the launcher's optional argument at its default. */
  fun reportMetadataWithDefaults(
    sourceKey: String,
    metadata: List<Metadata>,
  ) {
    // Uses the same early return as reportMetadata, so both methods stay silent while the provider
    // yields null.
    val sourceType = sourceTypeProvider()
      ?: return
    ExternalPlaybackLauncher.reportWithDefaults(
      sourceType,
      sourceKey,
      metadata,
    )
  }
}
