/*
 * Maps each SourceId to the OAuth platform it connects through, or null when it has none; the
 * public function only delegates to the private extension.
 */
package com.velnoro.app.ui.shell.onboarding

import com.velnoro.p3.domain.onboarding.SourceId
import com.velnoro.p3.platform.auth.OAuthPlatform

/**
 * Maps a [SourceId] to its [OAuthPlatform], or `null` for sources that are not connected through OAuth.
 */
fun toOAuthPlatform(id: SourceId): OAuthPlatform? = id.mapToOAuthPlatform()

private fun SourceId.mapToOAuthPlatform(): OAuthPlatform? =
    when (this) {
        SourceId.SoundCloud -> OAuthPlatform.SoundCloud
        SourceId.YouTube -> OAuthPlatform.YouTubeMusic
        SourceId.Discogs -> OAuthPlatform.Discogs
        SourceId.Tidal -> OAuthPlatform.Tidal
        SourceId.Spotify -> OAuthPlatform.Spotify
        SourceId.AppleMusic -> null
        // There is no else branch, so adding a SourceId breaks compilation until it is mapped
        // here.
        SourceId.Files,
        SourceId.SpotifyCsv,
        SourceId.Bandcamp,
        SourceId.Rekordbox,
        SourceId.ITunes,
        SourceId.OpenSubsonic,
            -> null
    }
