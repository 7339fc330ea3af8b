/*
 * Derives onboarding display data. It chooses which source list to show, picks completion copy
 * from import progress, decides which sources are enabled and what helper text they get, and
 * merges newly picked local folders into the existing list with fresh IDs.
 */
package com.velnoro.app.ui.shell.onboarding

import com.velnoro.p3.domain.onboarding.SourceId
import com.velnoro.app.ui.screens.sources.normalizePath
import com.velnoro.app.ui.screens.sources.parsePath
import com.velnoro.p3.ui.shell.sourcecontract.SourceConnectSurface
import com.velnoro.p3.ui.shell.sourcecontract.hintFor
import com.velnoro.p3.ui.shell.sourcecontract.surfaceFor

/**
 * The fallback is used only when the active list is empty; a non-empty active list is returned as
 * is.
 */
internal fun pickNonEmpty(
    activeSources: List<PreviewSource>,
    fallbackSources: List<PreviewSource>,
): List<PreviewSource> = activeSources.ifEmpty { fallbackSources }

internal fun buildOnboardingState(
    importFinished: Boolean,
    activeImportAwaitingMetadata: Boolean,
    sources: Collection<PreviewSourceStatus>,
    availableRemoteTrackCount: Int,
): OnboardingCompletionCopy {
    // An unfinished import wins over every other input, so the track count shows even before any
    // source has synced.
    if (!importFinished) {
        return OnboardingCompletionCopy(
            title = "Your music is on its way",
            subtitle = "We're importing your music and organizing everything behind the curtains. This may take a while, but your library is ready to explore whenever you are.",
            showTrackCount = true,
        )
    }
    // No pending import, no remote tracks and no source synced yet.
    val nothingEnabled = !activeImportAwaitingMetadata &&
        availableRemoteTrackCount == 0 &&
        sources.none { it is PreviewSourceStatus.Synced }
    // Example: a finished import with no pending metadata, zero remote tracks and no synced source
    // gives the no-count copy; any of those present switches to the second variant.
    return if (nothingEnabled) {
        OnboardingCompletionCopy(
            title = "Mixwell is ready for you",
            subtitle = "You can add sources any time.",
            showTrackCount = false,
        )
    } else {
        OnboardingCompletionCopy(
            title = "Mixwell is ready for you",
            subtitle = "Your sources are in. Start exploring your music in one place.",
            showTrackCount = true,
        )
    }
}

internal fun isSourceEnabled(sourceId: SourceId): Boolean {
    // Only these five IDs count as enabled; every other SourceId yields false.
    return when (sourceId) {
        SourceId.Spotify,
        SourceId.YouTubeMusic,
        SourceId.Tidal,
        SourceId.SoundCloud,
        SourceId.AppleMusic,
        -> true

        else -> false
    }
}

internal fun appleMusicMessage(sourceId: SourceId): String? {
    return if (sourceId == SourceId.AppleMusic) {
        "Apple Music access is off. Turn it on in Settings › Privacy & Security › Media & Apple Music."
    } else {
        null
    }
}

internal fun connectSurfaceFor(
    showSignedIn: PreviewOnboardingUiState,
    sourceId: SourceId,
): SourceConnectSurface {
    // Argument order is system-prompt membership first, then in-app sign-in membership.
    return surfaceFor(
        sourceId in showSignedIn.systemPromptSources,
        sourceId in showSignedIn.inAppSignInSources,
    )
}

internal fun statusTextFor(
    source: PreviewSource,
    surface: SourceConnectSurface,
): String? {
    // Disabled sources get no helper text, and hintFor is never called for them.
    if (!isSourceEnabled(source.id)) return null
    return hintFor(source.title, surface).helperText
}

/**
 * Combines the already-installed [existing] sources with [localPaths],
 * starting locally-added-source IDs at [nextLocalId]. A path is a
 * duplicate if it already exists in the onboarding state OR was added
 * twice in this same call.
 */
internal fun mergeLocalSources(
    existing: List<OnboardingFileFolder>,
    localPaths: List<String>,
    nextLocalId: Long,
): List<OnboardingFileFolder> {
    // Seeds the set with the existing entries' normalized paths, so new paths are checked against
    // them.
    val seen = existing.mapTo(mutableSetOf()) { normalizePath(it.path) }
    // Paths that parsePath rejects are dropped, and seen.add rejects repeats, so IDs are numbered
    // after filtering: with nextLocalId 10 and paths A, A, B, A gets 10 and B gets 11.
    val added = localPaths
        .mapNotNull { parsePath(it) }
        .filter { seen.add(it.path) }
        .mapIndexed { index, entry ->
            OnboardingFileFolder(
                id = nextLocalId + index.toLong(),
                path = entry.path,
                importType = "Local folder",
                name = entry.name,
            )
        }
    // Existing entries keep their order and IDs, and new folders are appended after them.
    return existing + added
}
