/*
 * Defines two fixed Bandcamp import options, public profile and Subsonic sign-in, and each pairs
 * an icon with a capability label. The two lists mirror each other: private purchases and the
 * wishlist sit on opposite sides, while both options support full-length playback and neither
 * supports sync back to Bandcamp.
 */
package com.velnoro.p3.ui.shell.sourcecontract

import com.velnoro.music.ui.designsystem.icons.AppIcons

object BandcampImportMethods {
    /**
     * Passed to ImportMethodKeys.keyFor, the id "public-profile" gives the key
     * "bandcamp-import-method:public-profile".
     */
    val publicProfile =
        BandcampImportMethod(
            id = "public-profile",
            title = "Public profile",
            description = "Enter your username. No sign-in needed.",
            supported =
                listOf(
                    SourceContractCapability(AppIcons.musicNotes, "Public purchases"),
                    SourceContractCapability(AppIcons.heart, "Public wishlist"),
                    SourceContractCapability(AppIcons.playFill, "Full-length playback"),
                ),
            unsupported =
                listOf(
                    SourceContractCapability(AppIcons.eye, "Private purchases"),
                    SourceContractCapability(AppIcons.arrowsClockwise, "Sync back to Bandcamp"),
                ),
        )

    /**
     * The eye and heart icons from the public option appear here in reversed roles, so an icon
     * alone does not say whether a capability is gained or lost; the list holding it does.
     */
    val subsonic =
        BandcampImportMethod(
            id = "subsonic",
            title = "Subsonic sign-in (beta)",
            description = "Sign in with credentials from your Bandcamp fan settings.",
            supported =
                listOf(
                    SourceContractCapability(AppIcons.eye, "All purchases, including private"),
                    SourceContractCapability(AppIcons.musicNotes, "Bonus tracks"),
                    SourceContractCapability(AppIcons.playFill, "Full-length playback"),
                ),
            unsupported =
                listOf(
                    SourceContractCapability(AppIcons.heart, "Wishlist"),
                    SourceContractCapability(AppIcons.arrowsClockwise, "Sync back to Bandcamp"),
                ),
        )

    // The public-profile capabilities, exposed as the default Bandcamp contract content.
    val publicProfileSupported: List<SourceContractCapability> = publicProfile.supported
    /**
     * Both defaults read publicProfile, and object properties initialize in declaration order, so
     * they must stay below publicProfile or they would read it before it is set.
     */
    val publicProfileUnsupported: List<SourceContractCapability> = publicProfile.unsupported
}
