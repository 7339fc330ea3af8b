package com.velnoro.app.ui.shell.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.velnoro.app.ui.screens.sources.SourcesViewModel7
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.p3.domain.onboarding.OnboardingController
import com.velnoro.p3.domain.onboarding.SourceId
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.AppText
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.tokens.SpacingScale
import com.velnoro.p3.ui.shell.onboarding.FolderImportAction
import kotlinx.coroutines.launch

/**
 * The first run's onboarding, which App shows while [OnboardingController] says it is required:
 * the user adds the folders that hold their music (each becomes a folder source through
 * [SourcesViewModel7], which syncs it, shown with its progress as an [OnboardingSourceRow]) and
 * finishes, or skips; the controller remembers it and App moves on to the Library.
 */
@Composable
fun OnboardingScreen(controller: OnboardingController, sourcesViewModel: SourcesViewModel7) {
    val sources by sourcesViewModel.state.collectAsState()
    val scope = rememberCoroutineScope()
    val picking = remember { mutableStateOf(false) }
    val addFolders = FolderImportAction({ paths -> scope.launch { sourcesViewModel.resolveSelectedPaths(paths) } }, picking)
    OnboardingPageScaffold(
        state = rememberScrollState(),
        modifier = Modifier.padding(horizontal = SpacingScale.space24),
        header = {
            Column(Modifier.padding(SpacingScale.space24), verticalArrangement = Arrangement.spacedBy(SpacingScale.space8)) {
                AppText("Welcome", style = TangleDesignSystem.typography.uiXxlSemiBold)
                AppText("Add the folders that hold your music. Each one becomes a source of your library and syncs as it is added.")
            }
        },
        footer = {
            Row(Modifier.fillMaxWidth().padding(SpacingScale.space24), horizontalArrangement = Arrangement.spacedBy(SpacingScale.space12)) {
                TangleButton(
                    label = "Add folder",
                    onClick = { picking.value = true; scope.launch { addFolders(this) } },
                    appearance = TangleButtonAppearance.Tonal,
                    tone = TangleButtonTone.Neutral,
                    leadingIcon = null,
                    trailingIcon = null,
                    loading = picking.value,
                    modifier = Modifier.testTag("ui-shell:onboarding:add-folder"),
                )
                TangleButton(
                    label = if (sources.files.isEmpty()) "Skip" else "Finish",
                    onClick = controller::complete,
                    leadingIcon = null,
                    trailingIcon = null,
                    modifier = Modifier.testTag("ui-shell:onboarding:finish"),
                )
            }
        },
        content = {
            Column(Modifier.fillMaxWidth().testTag("ui-shell:onboarding"), verticalArrangement = Arrangement.spacedBy(SpacingScale.space8)) {
                sources.files.forEach { file ->
                    val status = if (sources.isSyncing(file.id)) PreviewSourceStatus.Importing else PreviewSourceStatus.Synced
                    OnboardingSourceRow(PreviewSource(SourceId.Files, file.name, file.rootPath, SourceKind.Files, true, null), status) {
                        sourcesViewModel.syncSource(file.id)
                    }
                }
            }
        },
    )
}
