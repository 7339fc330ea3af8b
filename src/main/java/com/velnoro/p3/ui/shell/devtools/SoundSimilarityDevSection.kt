/*
 * Builds the sound similarity section of the developer popover from the analyzer's result flow.
 * While a run is in progress the section offers only a Stop action, and otherwise it offers the
 * two start actions. Each menu item calls an analyzer method directly. Notes from the result
 * appear above the Stop item or at the bottom of the section, and both use one shared text style.
 */
package com.velnoro.p3.ui.shell.devtools

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.velnoro.p3.domain.sound.SoundSimilarityAnalyzer
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleText
import com.velnoro.p3.ui.designsystem.components.TanglePopoverMenuItem
import com.velnoro.p3.ui.designsystem.components.TanglePopoverSection
import com.velnoro.p3.ui.designsystem.tokens.DesignColors

/** Dev section that starts or stops sound similarity analysis and shows its notes. */
@Composable
fun SoundSimilarityDevSection(soundSimilarity: SoundSimilarityAnalyzer, modifier: Modifier = Modifier) {
    val analyzer = soundSimilarity
    val result by analyzer.resultFlow().collectAsState()

    TanglePopoverSection(title = "Sound similarity", modifier = modifier) {
        // Branching on isRunning hides the start actions during a run, so they cannot be pressed
        // again until the result reports that the run is over.
        if (result.isRunning) {
            result.topNote?.let { note ->
                SoundNote(note)
            }
            TanglePopoverMenuItem(label = "Stop", onClick = analyzer::cancel)
        } else {
            TanglePopoverMenuItem(
                label = "Analyze sample and list similar tracks",
                onClick = analyzer::analyzeSample,
            )
            TanglePopoverMenuItem(
                label = "Compare previews with files",
                onClick = analyzer::comparePreviewsWithFiles,
            )
        }
        // The bottom note is shown in both branches, while the top note appears only during a run.
        result.bottomNote?.let { note ->
            SoundNote(note)
        }
    }
}

@Composable
private fun SoundNote(text: String) {
    TangleText(
        text = text,
        textStyle = TangleDesignSystem.typography.bodyMedium(),
        color = DesignColors.DarkTheme.DarkPrimary.tone4,
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = TangleDesignSystem.spacing.horizontal(),
                vertical = TangleDesignSystem.spacing.vertical(),
            ),
    )
}
