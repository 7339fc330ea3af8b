package com.velnoro.app.ui.shell.library

import com.velnoro.p3.domain.core.ExternalPlaybackLauncher
import com.velnoro.p3.domain.core.Metadata
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.core.Tag

/**
 * The tag source's [Metadata], plus a "username" entry taken from
 * [soundcloudSlug] or [bandcampSlug] (whichever matches the source type) when
 * that slug is not blank and no "username" entry exists yet.
 */
private fun tagMetadata(
    tag: Tag,
    soundcloudSlug: String?,
    bandcampSlug: String?,
): List<Metadata> = buildList {
    // Entries from the source come first, so an existing "username" wins over the slug.
    addAll(tag.source.metadata)
    val slug = when (tag.source.source.type) {
        SourceType.SoundCloud -> soundcloudSlug
        SourceType.Bandcamp -> bandcampSlug
        else -> null
    }?.trim()
    // Adds at most one "username" entry, and only for SoundCloud or Bandcamp sources.
    if (!slug.isNullOrEmpty() && none { it.key == "username" }) {
        add(Metadata("username", slug))
    }
}

/**
 * Returns the launcher's result; the tag source id is passed as the URL.
 */
internal fun launchTag(tag: Tag, soundcloudSlug: String?, bandcampSlug: String?): Boolean =
    ExternalPlaybackLauncher.launch(
        source = tag.source.source.type,
        url = tag.source.id,
        metadata = tagMetadata(tag, soundcloudSlug, bandcampSlug),
        trackName = tag.name,
    )

/**
 * Same metadata as launchTag, but the source id is passed as an account id.
 */
internal fun launchTagFallback(tag: Tag, soundcloudSlug: String?, bandcampSlug: String?): Boolean =
    ExternalPlaybackLauncher.fallback(
        source = tag.source.source.type,
        accountId = tag.source.id,
        metadata = tagMetadata(tag, soundcloudSlug, bandcampSlug),
        trackName = tag.name,
    )
