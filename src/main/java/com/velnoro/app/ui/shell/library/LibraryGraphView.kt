/*
 * Hosts the library's flow-field graph and the placeholders and overlays around it, driven by two
 * state flows and a renderer-data stream. LibraryGraphView collects the artifact and computation
 * state, keeps the latest combined renderer data in local state, and can trim the artifact to the
 * tracks the renderer knows. With an artifact it draws FlowFieldGraphView, and while live it adds
 * the empty-scope message, the status pill and the compact zoom controls. Without one it shows a
 * failure card, custom loading content or a preparing card. The private composables below it build
 * the pills and centered cards.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.referentialEqualityPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.velnoro.p3.data.graph.flowfield.FlowFieldData
import com.velnoro.p3.domain.graph.flowfield.FlowFieldArtifact
import com.velnoro.p3.domain.graph.flowfield.FlowFieldCombiner
import com.velnoro.p3.domain.graph.flowfield.FlowFieldComputationState
import com.velnoro.p3.domain.graph.flowfield.FlowFieldDefaults
import com.velnoro.p3.domain.graph.flowfield.FlowFieldRendererData
import com.velnoro.p3.domain.graph.flowfield.FlowFieldSource
import com.velnoro.p3.domain.graph.flowfield.FlowFieldVisualParams
import com.velnoro.p3.logging.AppLogger
import com.velnoro.p3.ui.components.flowfield.FlowFieldCallbacks
import com.velnoro.p3.ui.components.flowfield.FlowFieldGraphView
import com.velnoro.p3.ui.components.flowfield.FlowFieldGraphViewEvents
import com.velnoro.p3.ui.components.flowfield.FlowFieldGraphViewState
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.music.ui.designsystem.icons.AppIcons
import com.velnoro.p3.ui.designsystem.tokens.LocalReduceMotion
import com.velnoro.p3.ui.designsystem.tokens.DesignColors
import com.velnoro.p3.ui.designsystem.tokens.TangleColors
import com.velnoro.p3.ui.designsystem.tokens.TangleMotion
import com.velnoro.app.ui.shell.compact.explore.CompactGraphNoticeCard
import com.velnoro.app.ui.shell.compact.explore.CompactGraphZoomAction
import com.velnoro.app.ui.shell.compact.explore.CompactGraphZoomControls
import com.velnoro.mobile.ui.shell.host.LocalChromeScope
import com.velnoro.mobile.ui.shell.host.LocalCompactSheetInset
import com.velnoro.mobile.ui.shell.host.LocalIsInMiniPlayer
import com.velnoro.mobile.ui.shell.host.LocalShellChrome
import com.velnoro.mobile.ui.shell.host.ShellChrome
import kotlinx.coroutines.flow.StateFlow

/** Renderer data shown until the first renderer emission arrives. */
private val emptyRendererData = FlowFieldRendererData(emptyList(), emptyList())

/** Library graph host: renders the flow-field graph when an artifact is available, otherwise the
 *  preparing/failed placeholders, plus the status overlays while visible. */
@Composable
fun LibraryGraphView(
    artifactFlow: StateFlow<FlowFieldArtifact?>,
    computationStateFlow: StateFlow<FlowFieldComputationState>,
    onRetry: () -> Unit,
    data: FlowFieldData,
    source: FlowFieldSource,
    visualParams: FlowFieldVisualParams,
    scopeTrackIds: Set<String>,
    scopeTrackIdsKey: String?,
    scopeKey: String,
    selectedTrackId: String?,
    playbackTrackId: String?,
    isPlaybackPlaying: Boolean,
    queueTrackIds: List<String>,
    focusLabels: Boolean,
    onPlay: (String) -> Unit,
    onPause: (String) -> Unit,
    onHover: (String?) -> Unit,
    onSelect: ((String?) -> Unit)?,
    onOpen: () -> Unit,
    isLive: Boolean,
    loadingContentDescription: String,
    modifier: Modifier = Modifier,
    renderKey: Any? = Unit,
    similarTrackIds: List<String>? = emptyList(),
    hideDimensions: Boolean = false,
    loadingContent: (@Composable BoxScope.() -> Unit)? = null,
    statusContent: @Composable BoxScope.(FlowFieldArtifact?) -> Unit = {},
) {
    // Recomposes whenever the flow holds a new artifact; a null value selects the placeholder
    // branch below.
    val artifact by artifactFlow.collectAsState()
    val computationState by computationStateFlow.collectAsState()
    // The referential policy counts each new emitted object as a change even when it equals the
    // previous one, while a reassigned same instance does not recompose.
    var rendererData by remember { mutableStateOf(emptyRendererData, referentialEqualityPolicy()) }
    // Keyed on data and source, so changing either cancels the running collection and starts a new
    // one; rendererData keeps the last value until the new stream emits.
    LaunchedEffect(data, source) {
        // Each combined emission replaces rendererData, which feeds both the filtering below and
        // the graph state.
        FlowFieldCombiner.combine(data.source(), source.dataFlow(), FlowFieldDefaults.createDefault()).collect { built ->
            rendererData = built
        }
    }

    // When requested, keep only the artifact tracks the renderer currently knows about.
    val visibleArtifact = remember(artifact, rendererData, hideDimensions) {
        val current = artifact
        // The artifact passes through unchanged when trimming is off, when there is no artifact,
        // or while the renderer has no tracks yet, which includes the empty initial data, so
        // tracks are not all hidden before the first emission.
        if (!hideDimensions || current == null || rendererData.tracks.isEmpty()) current else {
            // A hash set keeps the membership test per artifact track constant-time.
            val trackIds = rendererData.tracks.asSequence().map { it.id }.toHashSet()
            // Example: renderer tracks a and b, artifact tracks a, b and c, so the copy keeps a
            // and b; other artifact fields are left as they were.
            current.copy(tracks = current.tracks.filter { it.id in trackIds })
        }
    }

    // Logs only when one of these keys changes; a change in the renderer track count alone does
    // not log again, though the count appears in the message.
    LaunchedEffect(isLive, visibleArtifact != null, computationState, scopeTrackIds.size) {
        AppLogger.instance.debug("LibraryGraphView") { "visible=$isLive artifact=${visibleArtifact != null} computationState=$computationState scope=${scopeTrackIds.size} rendererTracks=${rendererData.tracks.size}" }
    }
    // Only while live does the box fill the space and paint the background; otherwise it uses just
    // the caller's modifier.
    Box(
        modifier = modifier
            .then(if (isLive) Modifier.fillMaxSize().background(TangleColors.ContrastPrimary.tone1) else Modifier)
            .testTag("library-graph"),
        contentAlignment = Alignment.TopStart,
    ) {
        val isCompact = LocalShellChrome.current == ShellChrome.Compact
        // The callbacks object exists only under compact chrome and is rebuilt when the chrome
        // changes; its non-null value later decides whether the notice and zoom controls appear.
        val flowFieldCallbacks = remember(isCompact) { if (isCompact) FlowFieldCallbacks() else null }
        val sheetInset = LocalCompactSheetInset.current
        val inMiniPlayer = LocalIsInMiniPlayer.current
        // Remembered once for this composable's lifetime, so the retained value survives
        // recompositions and changes of renderKey.
        val retainedScopeKey = remember { RetainedText() }
        val chromeScope = LocalChromeScope.current
        // Shows the chrome after each successful recomposition while no artifact is visible and
        // the computation is anything but Idle.
        if (chromeScope != null && visibleArtifact == null && computationState != FlowFieldComputationState.Idle) {
            SideEffect {
                chromeScope.show()
            }
        }
        if (visibleArtifact != null) {
            // A changed renderKey throws away the graph view's remembered state and composes it
            // fresh; with the default Unit it is kept.
            key(renderKey) {
                val rendererForRender = rendererData
                // The view receives the value returned here, fed with the live flag and whether
                // the host is outside the mini player, rather than scopeKey itself; it is called
                // on each recomposition of this block.
                val renderedScopeKey = retainedScopeKey.updateRetained(scopeKey, isLive, !inMiniPlayer)
                FlowFieldGraphView(
                    state = FlowFieldGraphViewState(
                        artifact = visibleArtifact,
                        rendererData = rendererForRender,
                        scopeTrackIds = scopeTrackIds,
                        selectedTrackId = selectedTrackId,
                        scopeKey = renderedScopeKey,
                        scopeTrackIdsKey = scopeTrackIdsKey,
                        visuals = visualParams,
                        playbackTrackId = playbackTrackId,
                        isPlaybackPlaying = isPlaybackPlaying,
                        queueTrackIds = queueTrackIds,
                        similarTrackIds = similarTrackIds.orEmpty(),
                        emphasizeSparseNodes = isCompact,
                        frameBottomInset = sheetInset,
                        easeCameraMovesIn = isCompact,
                        labelFocus = focusLabels,
                    ),
                    // Ready callback shows the chrome once the rendered graph has content; the tooltip
                    // takes no click here.
                    events = FlowFieldGraphViewEvents(
                        onReady = {
                            if ((visibleArtifact.tracks.isNotEmpty() || visibleArtifact.orphans.isNotEmpty()) && chromeScope != null) {
                                // Runs only when the ready artifact has at least one track or
                                // orphan and a chrome scope is present; an empty graph leaves the
                                // chrome as it is.
                                chromeScope.show()
                            }
                        },
                        onHoverChanged = onHover,
                        onSelectionChanged = { onSelect?.invoke(it) },
                        onPlayRequested = onPlay,
                        onPauseRequested = onPause,
                        onTooltipClick = null,
                    ),
                    modifier = Modifier.fillMaxSize(),
                    lifecycleActive = isLive,
                    callbacks = flowFieldCallbacks,
                )
            }
            // All overlays below are composed only while live.
            if (isLive) {
                // Example: no scope tracks, with both keys "all", shows the message; a null or
                // different scopeTrackIdsKey shows nothing.
                if (isScopeEmpty(scopeTrackIds, scopeTrackIdsKey, scopeKey)) {
                    GraphOverlayCenteredMessage(text = loadingContentDescription, tag = "library-graph-empty-scope")
                }
                // Drawn even over a shown graph, so a recompute or failure appears as a pill while
                // the last artifact stays visible.
                GraphStatusOverlay(
                    state = computationState,
                    onRetry = onRetry,
                )
                // Non-null only in compact chrome, which also smart-casts the callbacks for the
                // zoom handlers.
                if (flowFieldCallbacks != null) {
                    // Recomputed only when the visible artifact changes.
                    val notice = remember(visibleArtifact) { noticeFor(visibleArtifact) }
                    // A notice is hidden whenever the scope has no tracks.
                    if (notice != null && scopeTrackIds.isNotEmpty()) {
                        CompactGraphNoticeCard(notice = notice, modifier = Modifier.align(Alignment.Center))
                    }
                    // The zoom controls follow the compact sheet inset; the move snaps under reduce motion.
                    val animatedSheetInset by animateDpAsState(
                        targetValue = sheetInset,
                        animationSpec = if (LocalReduceMotion.current) {
                            // Reduce motion jumps straight to the new inset.
                            snap()
                        } else {
                            // Otherwise the controls slide over 300 ms with the emphasized curve.
                            tween(durationMillis = 300, easing = TangleMotion.Easing.Curves.emphasized)
                        },
                        label = "graph-zoom-controls-sheet-inset",
                    )
                    // Each action is passed to the matching callback on the same object the graph
                    // view received.
                    CompactGraphZoomControls(
                        onZoomAction = { action ->
                            when (action) {
                                CompactGraphZoomAction.ZoomIn -> flowFieldCallbacks.zoomIn()
                                CompactGraphZoomAction.ZoomOut -> flowFieldCallbacks.zoomOut()
                                CompactGraphZoomAction.Fit -> flowFieldCallbacks.fit()
                            }
                        },
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(TangleDesignSystem.spacing.lg)
                            .padding(bottom = animatedSheetInset),
                    )
                }
            }
        } else if (isLive) {
            // Copied to a local because a delegated property cannot be smart-cast to Failed.
            val state = computationState
            // Failure is checked first, so it wins over any custom loading content.
            if (state is FlowFieldComputationState.Failed) {
                GraphPreparationFailed(
                    message = state.message,
                    onRetry = onRetry,
                    onBack = onOpen,
                )
            } else {
                // Caller content replaces the default preparing card for every state other than
                // Failed, Idle included.
                if (loadingContent != null) {
                    loadingContent()
                } else {
                    // Its back link calls onOpen.
                    GraphPreparing(
                        onBack = onOpen,
                    )
                }
            }
        }
        // Composed last so it sits above everything else in the box; it may receive a null
        // artifact.
        if (isLive) {
            // Receives the trimmed artifact, not the raw flow value.
            statusContent(visibleArtifact)
        }
    }
}

/** Top-anchored graph-health pill: an error pill with Retry on `Failed`, an updating pill on
 *  `Computing`/`Queued`/`Active`, and nothing for `Idle`/`Ready`. */
@Composable
private fun BoxScope.GraphStatusOverlay(
    state: FlowFieldComputationState,
    onRetry: () -> Unit,
) {
    // The when is exhaustive, so a new computation state has to be placed in one of these
    // branches.
    when (state) {
        is FlowFieldComputationState.Failed -> GraphStatusPill(
            text = "Graph update failed",
            tag = "library-graph-update-failed",
            modifier = Modifier.align(Alignment.TopCenter),
            actionLabel = "Retry",
            actionTag = "library-graph-update-retry",
            onAction = onRetry,
        )
        // Queued and Computing match by equality, while Active matches by type, since it is
        // checked with is.
        FlowFieldComputationState.Computing,
        FlowFieldComputationState.Queued,
        is FlowFieldComputationState.Active -> GraphStatusPill(
            text = "Updating graph",
            tag = "library-graph-updating",
            modifier = Modifier.align(Alignment.TopCenter),
        )
        // No pill for these states.
        FlowFieldComputationState.Idle,
        FlowFieldComputationState.Ready -> Unit
    }
}

/** Rounded status pill with an optional link action below the text. */
@Composable
private fun GraphStatusPill(
    text: String,
    tag: String,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    actionTag: String? = null,
    onAction: (() -> Unit)? = null,
) {
    val spacing = TangleDesignSystem.spacing
    // The outer padding leaves a margin outside the clipped pill, and the inner padding spaces the
    // text inside the background.
    Column(
        modifier = modifier
            .padding(spacing.md)
            .clip(RoundedCornerShape(TangleDesignSystem.radii.pill))
            .background(TangleColors.ContrastPrimary.tone3)
            .padding(horizontal = spacing.md, vertical = spacing.sm)
            .testTag(tag),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(spacing.xsmall),
    ) {
        TangleText(
            text = text,
            style = TangleDesignSystem.typography.label,
            color = DesignColors.Text.Neutral.secondary,
        )
        // The action appears only when both a label and a handler are given; without an actionTag
        // its tag is the pill tag plus "-action".
        if (actionLabel != null && onAction != null) {
            TangleButton(
                label = actionLabel,
                onClick = onAction,
                modifier = Modifier.testTag(actionTag ?: "$tag-action"),
                appearance = TangleButtonAppearance.Link,
                tone = TangleButtonTone.Brand,
                leadingIcon = null,
                trailingIcon = null,
            )
        }
    }
}

/** Plain-text message centered in the graph area. */
@Composable
private fun BoxScope.GraphOverlayCenteredMessage(
    text: String,
    tag: String,
) {
    // Width is capped at 360 dp so long messages wrap in the center.
    TangleText(
        text = text,
        modifier = Modifier
            .align(Alignment.Center)
            .widthIn(max = 360.dp)
            .padding(TangleDesignSystem.spacing.xl)
            .testTag(tag),
        style = TangleDesignSystem.typography.body,
        color = DesignColors.Text.Neutral.secondary,
    )
}

/**
 * Default loading card with a fixed title and body and only the back link.
 */
@Composable
private fun BoxScope.GraphPreparing(
    onBack: () -> Unit,
) {
    GraphCenteredState(
        title = "Preparing graph",
        body = "Building the spatial view of your library. This runs once and is reused next time.",
        tag = "library-graph-preparing",
        onBack = onBack,
    )
}

/**
 * Failure card showing the failure message as its body, with Retry as the primary action.
 */
@Composable
private fun BoxScope.GraphPreparationFailed(
    message: String,
    onRetry: () -> Unit,
    onBack: () -> Unit,
) {
    GraphCenteredState(
        title = "Graph preparation failed",
        body = message,
        tag = "library-graph-preparation-failed",
        onBack = onBack,
        primaryActionLabel = "Retry",
        primaryActionTag = "library-graph-preparation-retry",
        onPrimaryAction = onRetry,
    )
}

/** Centered title and body with an optional filled primary action and a "Back to Table" link. */
@Composable
private fun BoxScope.GraphCenteredState(
    title: String,
    body: String,
    tag: String,
    onBack: () -> Unit,
    primaryActionLabel: String? = null,
    primaryActionTag: String? = null,
    onPrimaryAction: (() -> Unit)? = null,
) {
    // Capped at 420 dp and centered in the surrounding box.
    Column(
        modifier = Modifier
            .align(Alignment.Center)
            .widthIn(max = 420.dp)
            .padding(TangleDesignSystem.spacing.xl)
            .testTag(tag),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.md),
    ) {
        TangleText(
            text = title,
            style = TangleDesignSystem.typography.title,
            color = DesignColors.Text.Neutral.primary,
        )
        TangleText(
            text = body,
            style = TangleDesignSystem.typography.body,
            color = DesignColors.Text.Neutral.secondary,
        )
        // The action column keeps its own tighter spacing apart from the outer spacing.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.sm),
        ) {
            // Like the pill, the button needs both a label and a handler; its tag falls back to
            // the card tag plus "-primary".
            if (primaryActionLabel != null && onPrimaryAction != null) {
                TangleButton(
                    label = primaryActionLabel,
                    onClick = onPrimaryAction,
                    modifier = Modifier.testTag(primaryActionTag ?: "$tag-primary"),
                    appearance = TangleButtonAppearance.Filled,
                    tone = TangleButtonTone.Brand,
                    leadingIcon = AppIcons.arrowClockwise(),
                    trailingIcon = null,
                )
            }
            // Always present, so every centered state offers a way back; its tag is derived from
            // the card tag.
            TangleButton(
                label = "Back to Table",
                onClick = onBack,
                modifier = Modifier.testTag("$tag-back-to-table"),
                appearance = TangleButtonAppearance.Link,
                tone = TangleButtonTone.Neutral,
                leadingIcon = null,
                trailingIcon = null,
            )
        }
    }
}

/** True when the scope holds no tracks and the scope-track key matches the current scope key. */
internal fun isScopeEmpty(
    scopeTrackIds: Set<String>,
    scopeTrackIdsKey: String?,
    scopeKey: String,
): Boolean = scopeTrackIds.isEmpty() && scopeTrackIdsKey == scopeKey
