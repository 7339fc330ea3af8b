/*
 * Draws the overlays that float over the library graph: a switch between graph arrangements at the
 * top start, a status bar with track count, analysis progress and a rebuild link at the bottom,
 * and centered messages for an empty or not-yet-ready sound map. Every function extends BoxScope,
 * so it must be called inside a Box and places itself with align. The state arrives as parameters
 * and user actions leave through callbacks. SoundMapOverlays and SoundMapNotReady both use the
 * private SoundMapMessage, so their messages share one test tag.
 */
package com.velnoro.app.ui.shell.library

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.velnoro.p3.domain.graph.flowfield.FlowFieldArtifact
import com.velnoro.p3.domain.sound.AnalysisProgress
import com.velnoro.p3.domain.sound.GraphArrangement
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleSegmentedControl
import com.velnoro.p3.ui.designsystem.components.TangleSegmentedControlAppearance
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/**
 * Every GraphArrangement entry becomes a segment, in declaration order. The control holds no
 * selection of its own, so the caller must pass the chosen value back in as arrangement for the
 * switch to change.
 */
@Composable
fun BoxScope.GraphArrangementSwitch(
    arrangement: GraphArrangement,
    onArrangementChange: (GraphArrangement) -> Unit,
) {
    TangleSegmentedControl(
        segments = GraphArrangement.entries,
        selected = arrangement,
        onSelect = onArrangementChange,
        label = { it.arrangementLabel() },
        appearance = TangleSegmentedControlAppearance.Inline,
        modifier = Modifier
            .align(Alignment.TopStart)
            .padding(TangleDesignSystem.spacing.inset),
        testTag = { it.arrangementTag() },
    )
}

/**
 * The sound arrangement's status and controls, floated over the graph.
 */
@Composable
fun BoxScope.SoundMapOverlays(
    artifact: FlowFieldArtifact?,
    progress: AnalysisProgress,
    analyzedIds: Set<String>,
    onRebuild: () -> Unit,
) {
    // Not built yet.
    if (artifact == null) return

    // This counts every track in the artifact, analyzed or not. For example, 40 tracks with 10
    // analyzed ids that match none of them gives count 40 and filteredEmpty true. An empty id set
    // always gives false.
    val count = artifact.tracks.size
    // The set has ids, but none of the tracks on the map is among them.
    val filteredEmpty = analyzedIds.isNotEmpty() && artifact.tracks.none { it.id in analyzedIds }

    // The message is drawn in addition to the status row below, which still shows.
    if (filteredEmpty) {
        SoundMapMessage(
            "None of these tracks have been analyzed yet. They appear here once they are.",
        )
    }

    Row(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .padding(TangleDesignSystem.spacing.inset)
            .clip(RoundedCornerShape(TangleDesignSystem.radii.medium))
            .background(DesignColors.ContrastTheme.ContrastPrimary.tone3)
            .padding(horizontal = TangleDesignSystem.spacing.inset, vertical = TangleDesignSystem.spacing.tight)
            .testTag("library-graph-sound-status"),
        horizontalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TangleText(
            text = when {
                // While analyzing, this reads, for example, "40 tracks on the map · 12 of 30
                // analyzed".
                progress.isAnalyzing ->
                    "$count tracks on the map · ${progress.analyzedCount} of ${progress.totalCount} analyzed"
                else -> "$count tracks on the map"
            },
            style = TangleDesignSystem.typography.caption(),
            color = DesignColors.DarkTheme.DarkPrimary.tone4,
        )
        // Rebuild is offered whenever an artifact exists, including during analysis.
        TangleButton(
            label = "Rebuild map",
            onClick = onRebuild,
            modifier = Modifier.testTag("library-graph-sound-rebuild"),
            appearance = TangleButtonAppearance.Link,
            tone = TangleButtonTone.Brand,
        )
    }
}

@Composable
fun BoxScope.SoundMapNotReady(progress: AnalysisProgress) {
    // The threshold of 20 appears only in this text. The caller decides when to show the message.
    // With analyzedCount 7, the text ends "7 analyzed so far."
    SoundMapMessage(
        "The sound map appears once 20 tracks are analyzed. " +
            "${progress.analyzedCount} analyzed so far.",
    )
}

/** A centered message over the graph area. */
@Composable
private fun BoxScope.SoundMapMessage(text: String) {
    // Padding is applied after widthIn, so it falls inside the 360 dp cap.
    TangleText(
        text = text,
        modifier = Modifier
            .align(Alignment.Center)
            .widthIn(max = 360.dp)
            .padding(TangleDesignSystem.spacing.wide)
            .testTag("library-graph-sound-message"),
        style = TangleDesignSystem.typography.body().copy(textAlign = TextAlign.Center),
        color = DesignColors.DarkTheme.DarkPrimary.tone4,
    )
}

/**
 * The when has no else, so any new enum value fails to compile until it gets a label here.
 */
private fun GraphArrangement.arrangementLabel(): String = when (this) {
    GraphArrangement.ByLists -> "By lists"
    GraphArrangement.BySound -> "By sound"
}

/**
 * The tag comes from the lowercased enum name, so ByLists becomes
 * "library-graph-arrangement-bylists".
 */
private fun GraphArrangement.arrangementTag(): String = "library-graph-arrangement-${name.lowercase()}"
