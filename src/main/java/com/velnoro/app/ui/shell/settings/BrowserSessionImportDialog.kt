package com.velnoro.app.ui.shell.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.velnoro.p3.domain.playback.browsersession.BrowserSessionImportStep
import com.velnoro.p3.ui.designsystem.TangleDesignSystem
import com.velnoro.p3.ui.designsystem.components.TangleButton
import com.velnoro.p3.ui.designsystem.components.TangleButtonAppearance
import com.velnoro.p3.ui.designsystem.components.TangleButtonTone
import com.velnoro.p3.ui.designsystem.components.TangleDialog
import com.velnoro.p3.ui.designsystem.components.TangleDialogBodyMode
import com.velnoro.p3.ui.designsystem.components.TangleDialogFooter
import com.velnoro.p3.ui.designsystem.components.TangleDialogHeader
import com.velnoro.p3.ui.designsystem.components.TangleRadioCard
import com.velnoro.p3.ui.designsystem.components.TangleSwitch
import com.velnoro.p3.ui.designsystem.components.TangleText

/** The browser-session import's steps, each with the view model's references as its actions. */
@Composable
internal fun browserSessionImportDialog(step: BrowserSessionImportStep, busy: Boolean, viewModel: BrowserSessionViewModel) {
    val dismiss = DismissRef(viewModel)
    val back = BackRef(viewModel)
    val (title, footer) = when (step) {
        is BrowserSessionImportStep.ChooseProfile -> "Choose a browser profile" to TangleDialogFooter(
            primaryLabel = "Continue",
            onPrimary = ContinueFromProfileRef(viewModel),
            primaryEnabled = step.selected != null && !busy,
            primaryLoading = busy,
            dismissLabel = "Cancel",
            onDismiss = dismiss,
        )
        is BrowserSessionImportStep.ChooseHosts -> "Bring over the sign-in" to TangleDialogFooter(
            primaryLabel = "Import",
            onPrimary = ImportRef(viewModel),
            primaryEnabled = step.selected.isNotEmpty() && !busy,
            primaryLoading = busy,
            dismissLabel = "Cancel",
            onDismiss = dismiss,
            backLabel = "Back",
            onBack = back,
        )
        is BrowserSessionImportStep.Done -> "Signed in" to TangleDialogFooter(primaryLabel = "Done", onPrimary = dismiss)
        is BrowserSessionImportStep.Failed -> "Couldn't import" to TangleDialogFooter(
            primaryLabel = "Try again",
            onPrimary = { RestoreRef(viewModel)(step.retry) },
            dismissLabel = "Cancel",
            onDismiss = dismiss,
        )
    }
    TangleDialog(header = TangleDialogHeader(title = title, showDismissControl = true), onDismiss = dismiss, bodyMode = TangleDialogBodyMode.Inset, footer = footer) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(TangleDesignSystem.spacing.space12)) {
            when (step) {
                is BrowserSessionImportStep.ChooseProfile -> {
                    if (step.profiles.isEmpty()) TangleText("No browser profile was found on this computer.")
                    val select = SelectProfileRef(viewModel)
                    step.profiles.forEach { profile ->
                        TangleRadioCard(label = profile.name, selected = profile.id == step.selected, onClick = { select(profile.id) }, tag = "settings:browser-session:profile")
                    }
                }
                is BrowserSessionImportStep.ChooseHosts -> {
                    val services = step.hosts.filter { it in step.selected }.map { it.trimStart('.').split('.').takeLast(2).first().replaceFirstChar(Char::uppercase) }.distinct()
                    TangleText("From ${step.profile.name}: ${services.joinToString(", ").ifEmpty { "nothing chosen" }}.")
                    TangleButton(
                        label = if (step.expanded) "Hide sites" else "Choose sites",
                        onClick = { SetExpandedRef(viewModel)(!step.expanded) },
                        appearance = TangleButtonAppearance.Ghost,
                        tone = TangleButtonTone.Neutral,
                        leadingIcon = null,
                        trailingIcon = null,
                    )
                    if (step.expanded) {
                        val toggle = ToggleHostRef(viewModel)
                        step.hosts.forEach { host ->
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                TangleText(host)
                                TangleSwitch(checked = host in step.selected, onCheckedChange = { toggle(host) }, testTag = "settings:browser-session:host:$host")
                            }
                        }
                    }
                }
                is BrowserSessionImportStep.Done ->
                    TangleText("${step.services.joinToString(" and ")} now ${if (step.services.size == 1) "plays" else "play"} whole tracks, signed in.")
                is BrowserSessionImportStep.Failed -> TangleText(step.message)
            }
        }
    }
}
