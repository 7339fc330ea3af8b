package com.velnoro.app.ui.screens.sources.musicservers

import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.TrackSource
import com.velnoro.p3.platform.opensubsonic.OpenSubsonicAccount
import com.velnoro.p3.platform.opensubsonic.OpenSubsonicConnectError
import com.velnoro.p3.platform.opensubsonic.OpenSubsonicOwnership
import com.velnoro.p3.platform.opensubsonic.OpenSubsonicProfile
import com.velnoro.p3.platform.opensubsonic.OpenSubsonicServer

/**
 * The user-facing wording for the music-server screens, kept out of the Composables.
 */
internal object MusicServerTexts {

    /** Labels for the kinds of music a source can add. */
    val libraryLabels = listOf("Your uploads", "Your favorites", "Playlists you made")

    fun approvePrompt(serverName: String): String =
        "Approve Tangle on $serverName, then come back here."

    /**
     * Explains why uploads can't be added: the sign-in was for another account, or it was skipped.
     */
    fun accountMismatchNote(serverName: String, signedInOtherAccount: Boolean): String =
        if (signedInOtherAccount) {
            "That sign-in was for another account on $serverName. Sign in with the account you’re " +
                "connecting to add its uploads."
        } else {
            "Without it Tangle can add your favorites and playlists, but can’t tell which uploads " +
                "on $serverName are yours."
        }

    /** Shown when the server refuses sign-in from the browser. */
    fun browserSignInBlocked(serverName: String): String =
        "$serverName doesn’t let apps sign in from the browser. Paste an access token instead, or " +
            "continue without uploads."

    fun disconnectPrompt(serverName: String): String = "Disconnect $serverName?"

    /**
     * What removing the source does to its tracks; only counts above zero get a line.
     */
    fun removalNotes(counts: MusicServerCounts): List<String> = buildList {
        // Each count adds its line only when above zero, so all zeros give an empty list.
        if (counts.onlyHere > 0) {
            add("${trackCountLabel(counts.onlyHere)} found only on this server leave your library.")
        }
        if (counts.alsoElsewhere > 0) {
            add("${trackCountLabel(counts.alsoElsewhere)} " + "also on another platform stay, without this server.")
        }
        if (counts.keptInLists > 0) {
            add("${trackCountLabel(counts.keptInLists)} " + "you’ve tagged or put in your own playlists stay.")
        }
    }

    /**
     * The progress line while a library is being added; the total is shown only when known and above zero.
     */
    fun addingProgress(tracksSoFar: Int, tracksEstimated: Int?): String {
        // A zero or negative estimate is treated as unknown, so "0 of 0" never shows.
        if (tracksEstimated == null || tracksEstimated <= 0) return "Adding your music…"
        return "Adding your music… ${formatWithCommas(tracksSoFar)} of " +
            "${formatWithCommas(tracksEstimated)} tracks"
    }

    /**
     * The status when the server can't be reached, with the last sync time when there is one.
     */
    fun unreachableMessage(lastSyncedLabel: String?): String =
        listOfNotNull(
            "Can’t reach the server.",
            "Last synced $lastSyncedLabel.".takeIf { lastSyncedLabel != null },
            "Your tracks stay; they play again when it’s back.",
        ).joinToString(" ")

    /**
     * The confirmation for adding a whole library, naming the track count when it is known.
     */
    fun wholeLibraryNote(accountName: String, estimatedTrackCount: Int?): String {
        // This reads "all 0 tracks" when the estimate is zero, because only null falls back to
        // "every track".
        val subject = estimatedTrackCount?.let {
            "Tangle adds all ${formatWithCommas(it)} tracks on $accountName"
        } ?: "Tangle adds every track on $accountName"
        return "$subject to your library as files you own. You can switch back later; tracks " +
            "you tag or put in playlists stay."
    }

    /**
     * The button that carries the number; "Add the library" when the count is unknown.
     */
    fun addCountLabel(estimatedTrackCount: Int?): String =
        estimatedTrackCount?.let { "Add ${formatWithCommas(it)} tracks" } ?: "Add the library"

    /** Shown when the server is already connected under the given accounts. */
    fun alreadyConnectedMessage(serverName: String, kept: List<String>): String =
        "$serverName is already connected as ${kept.joinToString(", ")}. Add another account on it, " +
            "or open the one you have."

    fun openSourceLabel(serverName: String): String = "Open $serverName’s source"

    /**
     * Only exactly 1 is singular; 0 gives "0 tracks".
     */
    private fun trackCountLabel(count: Int): String =
        if (count == 1) "1 track" else "${formatWithCommas(count)} tracks"

    /**
     * Thousands separators without a platform dependency.
     */
    fun formatWithCommas(count: Int): String = count.toString()
        .reversed()
        .chunked(3)
        .joinToString(",")
        .reversed()

    /**
     * The platform name, the first word of the display name and the host, joined by middle dots.
     */
    fun sourceSubtitle(server: OpenSubsonicServer): String {
        val kind = when (val profile = server.profile) {
            is OpenSubsonicProfile.Funkwhale -> "Funkwhale"
            is OpenSubsonicProfile.PersonalServer -> profile.serverType?.let(::capitalize) ?: "Music server"
            OpenSubsonicProfile.Bandcamp -> "Bandcamp"
        }
        // Only the first word of the display name is shown; a blank or missing name drops it,
        // leaving the kind and the host.
        val person = server.displayName?.substringBefore(' ')?.takeIf { it.isNotBlank() }
        return listOfNotNull(
            listOfNotNull(kind, person).joinToString(" "),
            hostOf(server.url),
        ).joinToString(" · ")
    }

    /**
     * A short description of what kind of source the profile is.
     */
    fun profileDescription(profile: OpenSubsonicProfile): String = when (profile) {
        is OpenSubsonicProfile.PersonalServer -> "Personal music server"
        is OpenSubsonicProfile.Funkwhale -> "Music server on the fediverse"
        OpenSubsonicProfile.Bandcamp -> "Your Bandcamp purchases"
    }

    /**
     * The platform name followed by who is signed in on this device.
     */
    fun statusLine(row: MusicServerRow): String {
        val kind = when (val profile = row.profile) {
            is OpenSubsonicProfile.Funkwhale -> "Funkwhale"
            is OpenSubsonicProfile.PersonalServer ->
                profile.serverType?.let(::capitalize) ?: "Music server"
            OpenSubsonicProfile.Bandcamp -> "Bandcamp"
            // A row can have no profile yet, which reads the same as a personal server with no
            // reported type.
            null -> "Music server"
        }
        val ownership = when {
            !row.isSignedIn -> "not signed in on this device"
            // "your music" needs a personal server whose library is owned; a Funkwhale or Bandcamp
            // row, or an owned library on another profile, names the user.
            row.profile is OpenSubsonicProfile.PersonalServer && row.ownsLibrary == true -> "your music"
            else -> "signed in as ${row.source.username}"
        }
        return "$kind · $ownership"
    }

    /**
     * The counts of what the source adds, joined by middle dots.
     */
    fun keptItemsSummary(row: MusicServerRow): String {
        val counts = row.counts
        // Uploads are left out entirely when they weren't added, and "uploads not added" is listed
        // in their place.
        val uploads = when {
            row.isUploadsMissing -> null
            // Funkwhale counts own tracks as uploads whatever ownsLibrary says; other profiles
            // need ownsLibrary to be true and call them tracks.
            row.profile is OpenSubsonicProfile.Funkwhale -> counts.ownTracks.pluralize("upload")
            row.ownsLibrary == true -> counts.ownTracks.pluralize("track")
            else -> null
        }
        return listOfNotNull(
            uploads,
            counts.favorites.pluralize("favorite"),
            counts.playlists.pluralize("playlist"),
            "uploads not added".takeIf { row.isUploadsMissing },
        ).joinToString(" · ")
    }

    /**
     * The note shown when switching between the whole library and favorites and playlists only.
     */
    fun switchToFavoritesNote(hasOwnTracks: Boolean, regainedAlternatives: Int): String =
        if (hasOwnTracks) {
            "The whole library is added on the next sync, as files you own."
        } else {
            "Switching to favorites and playlists removes the other " +
                "${regainedAlternatives.pluralize("track")} from this source. Tracks you’ve added to " +
                "your own playlists or tagged stay."
        }

    /**
     * The message for a failed connect.
     */
    fun connectErrorMessage(error: OpenSubsonicConnectError): String = when (error) {
        // The wording for Exhausted and Unreachable can look swapped against their names; it must
        // stay matched to what the connect code reports for each.
        OpenSubsonicConnectError.Exhausted -> "This server didn’t answer. Check the address and that it’s running."
        OpenSubsonicConnectError.Unreachable -> "This isn’t a music server Tangle can connect to."
        OpenSubsonicConnectError.InvalidCredentials -> "Wrong username or password."
        OpenSubsonicConnectError.Unsupported -> "This server doesn’t take API keys. Use your password instead."
        OpenSubsonicConnectError.NoUserPermissions ->
            "Funkwhale needs an access token to tell your uploads apart."
        OpenSubsonicConnectError.InvalidToken ->
            "Funkwhale didn’t accept this access token, or it belongs to another account. " +
                "Create a new one and paste it here."

        // A token minted from a password points the user to the Bandcamp page instead of the
        // password field.
        OpenSubsonicConnectError.MintedFromPassword ->
            "Connect Bandcamp from the Bandcamp page in Sources."
    }

    /**
     * The badge for a track's source row, or null when none applies.
     */
    fun trackBadge(
        source: TrackSource,
        isFavorite: Boolean,
        bandcampPurchased: Boolean,
        context: MusicServerSourceContext,
    ): String? = when (val id = source.source) {
        is Source.Bandcamp -> "Purchased".takeIf { bandcampPurchased && context.bandcampPurchasesViaSubsonic }
        is Source.OpenSubsonic -> {
            // An account that is not among the signed-in ones, when that set is known.
            val isStrangers = context.signedInAccounts?.let {
                // The key comes from the source's own server URL and username, so it has to be
                // built the same way as the keys in signedInAccounts.
                OpenSubsonicAccount.accountKey(id.serverUrl, id.username) !in it
            } == true
            // A foreign account or an unreachable host outranks ownership and favorite, so such a
            // track always reads "Not available".
            if (isStrangers || id.host in context.unreachableHosts) {
                "Not available"
            } else if (source.getMetadataWithKey("ownership") ==
                OpenSubsonicOwnership.Own.value
            ) {
                // An owned track with a "url" entry in its metadata counts as an upload; without
                // one it is a file.
                if (source.getMetadataWithKey("url") != null) "Your upload" else "Your file"
            } else if (isFavorite) "Favorite" else "On your server"
        }
        else -> null
    }

    /** Host part of a URL; without a scheme the text up to the first '/' is used. */
    fun hostOf(url: String): String =
        url.substringAfter("://").substringBefore('/')

    private fun capitalize(text: String): String =
        text.replaceFirstChar { it.uppercase() }
}
