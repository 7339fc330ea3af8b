package com.velnoro.p3.ui.shell.sourcecontract

import com.velnoro.p3.platform.auth.OAuthPlatform
import com.velnoro.p3.platform.auth.usesEmbeddedWebAuth

internal fun hintFor(sourceName: String, surface: SourceConnectSurface): SourceConnectHint =
    when (surface) {
        SourceConnectSurface.Browser ->
            SourceConnectHint("Opens $sourceName in your browser.", opensBrowser = true)
        // The in-app sheet gets no helper text, since it neither leaves the app nor raises a
        // system dialog.
        SourceConnectSurface.InAppSheet -> SourceConnectHint(null, opensBrowser = false)
        SourceConnectSurface.SystemPrompt ->
            SourceConnectHint(
                "iOS will ask to share your $sourceName library.",
                opensBrowser = false,
            )
    }

/** Resolves a [SourceConnectSurface] from the runtime gates. The system prompt takes precedence. */
internal fun surfaceFor(systemPrompt: Boolean, inAppSheet: Boolean): SourceConnectSurface =
    when {
        // Checked first, so when both gates are true the system prompt wins over the in-app sheet.
        systemPrompt -> SourceConnectSurface.SystemPrompt
        // With both gates false the browser is the fallback.
        inAppSheet -> SourceConnectSurface.InAppSheet
        else -> SourceConnectSurface.Browser
    }

/**
 * Resolves a [SourceConnectSurface] for a linked-account [platform] and its runtime gates. Spotify
 * never uses the in-app sheet; any other embedded web-auth platform maps to
 * [SourceConnectSurface.InAppSheet] unless the system prompt applies.
 */
internal fun surfaceForPlatform(
    platform: OAuthPlatform,
    systemPrompt: Boolean = false,
): SourceConnectSurface =
    surfaceFor(
        systemPrompt = systemPrompt,
        inAppSheet = platform != OAuthPlatform.Spotify && platform.usesEmbeddedWebAuth,
    )
