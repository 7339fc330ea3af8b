/*
 * Holds the whole onboarding preview screen state as one immutable value whose defaults give the
 * starting screen: the Welcome stage, no sources or selections, analytics enabled, signed out and
 * both dialogs hidden.
 */
package com.velnoro.app.ui.shell.onboarding

import com.velnoro.p3.domain.core.ImageItem
import com.velnoro.p3.domain.onboarding.SourceId

/**
 * All fields are vals, so the state changes only through copy(), which keeps every field not
 * named; the per-source maps are keyed by SourceId, and looking up a source with no entry returns
 * null.
 */
data class PreviewOnboardingUiState(
    val stage: PreviewStage = PreviewStage.Welcome,
    val membershipFlowEnabled: Boolean = false,
    val sources: List<PreviewSource> = emptyList(),
    val selected: Set<SourceId> = emptySet(),
    val currentSourceIndex: Int = 0,
    val sourceStatuses: Map<SourceId, PreviewSourceStatus> = emptyMap(),
    val sourceSetup: Map<SourceId, OnboardingSourceSetup> = emptyMap(),
    val itunesExportRequired: Boolean = false,
    val itunesExportPath: String? = null,
    val analyticsEnabled: Boolean = true,
    val tracksSoFar: Int = 0,
    val artwork: List<ImageItem> = emptyList(),
    val restoredFromBackup: Boolean = false,
    val cloudImport: OnboardingCloudImport? = null,
    val showCombineLibrariesDialog: Boolean = false,
    val showLogin: Boolean = false,
    val tangleLoginUnlocked: Boolean = false,
    val accountSession: AccountState = AccountState.SignedOut,
    val canOpenFileFolder: Boolean = false,
    val bandcampFullAccessOffered: Boolean = false,
    val systemPromptSources: Set<SourceId> = emptySet(),
    val inAppSignInSources: Set<SourceId> = emptySet(),
    val permissionOffSources: Set<SourceId> = emptySet(),
    val canOpenSystemSettings: Boolean = false,
)
