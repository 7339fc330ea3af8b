/*
 * Builds the English wording for dialogs shown when the account or library that owns this device's
 * Tangle data differs from the one being connected. The two names shown in these dialogs travel
 * together in a Sides value, made by one of the two factory functions, and every text builder then
 * fills in sides.current and sides.incoming. Track and list totals are rendered through the
 * private count helpers, which pass each number to formatCountInt and add a plural "s" when the
 * count is not 1.
 */
package com.velnoro.p3.ui.texts

import com.velnoro.p3.ui.support.formatCountInt

/**
 * Wording for the warnings shown when the signed-in account differs from the
 * one that owns this device's Tangle data.
 */
object AccountConflictTexts {
    /** A two-sided question: what's being left, what's being switched to. */
    data class Sides(val current: String, val incoming: String)

    /**
     * A null name falls back to a generic phrase built from kind. For example, with kind "X" and
     * both names null, the sides are "your other X account" and "this X account".
     */
    fun sidesForAccounts(
        kind: String,
        libraryAccount: String?,
        signedInAs: String?,
    ) = Sides(libraryAccount ?: "your other $kind account", signedInAs ?: "this $kind account")

    fun sidesForLibraries(kind: String) = Sides("your other $kind library", "this library")

    fun connectDifferentAccountTitle(kind: String) = "Connect a different $kind account?"

    fun connectDifferentLibraryTitle(kind: String) = "Connect a different $kind library?"

    fun signedInElsewhereText(
        kind: String,
        signedInAs: String?,
        sides: Sides,
        tracks: Int,
        lists: Int,
    ): String {
        // Only signedInAs decides this opening sentence, and sides.incoming is not used anywhere
        // in this text.
        val who =
            if (signedInAs ==
                null
            ) {
                "You signed in to a different $kind account."
            } else {
                "You signed in as $signedInAs."
            }
        val ownerPart = "Tangle has ${counts(tracks, lists, "list")} from ${sides.current}."
        val instruction = "To keep using ${sides.current}, cancel and sign in with it."
        return "$who $ownerPart $instruction"
    }

    fun libraryReplaceText(
        sides: Sides,
        tracks: Int,
        lists: Int,
        incomingTracks: Int?,
        incomingPlaylists: Int?,
    ): String {
        // The sentence about the picked library appears only when both incoming totals are known.
        // Its leading space lets the empty case join cleanly at ".$picked To keep".
        val picked =
            if (incomingTracks != null && incomingPlaylists != null) {
                " The library you picked has ${counts(incomingTracks, incomingPlaylists, "playlist")}."
            } else {
                ""
            }
        // The library's own lists are called "list", while the picked library's totals use
        // "playlist".
        return "Tangle has ${counts(tracks, lists, "list")} from ${sides.current}.$picked To keep using the other library, cancel and choose it instead."
    }

    fun mergeLibrariesText(
        sides: Sides,
        listsBelongToThisServer: Boolean,
    ): String {
        // The flag only picks which of the two sentences about lists is shown.
        val lists =
            if (listsBelongToThisServer) {
                "Your lists are added to it where the music files are on this computer."
            } else {
                "Your lists are added to it."
            }
        return "Keep everything Tangle has and bring in ${sides.incoming}. $lists You can review the changes before they sync."
    }

    fun replaceWithText(sides: Sides) = "Replace with ${sides.incoming}"

    fun deleteAndImportText(
        sides: Sides,
        tracks: Int,
        lists: Int,
    ) = "Delete the ${counts(tracks, lists, "list")} from ${sides.current}, then bring in ${sides.incoming}. " +
        "Tracks you also have from other sources stay."

    fun deleteEverythingTitle(sides: Sides) = "Delete everything from ${sides.current}?"

    fun deleteTracksText(
        tracks: Int,
        lists: Int,
    ) = "Tangle deletes ${counts(tracks, lists, "list")}. Tracks you also have from other sources stay. This cannot be undone."

    /**
     * Yields "<tracks> and <lists>". For example, tracks 1 and lists 3 with the noun "list" give
     * the nouns "track" and "lists".
     */
    private fun counts(
        tracks: Int,
        lists: Int,
        listNoun: String,
    ) = "${tracks.count("track")} and ${lists.count(listNoun)}"

    /**
     * Only a count of exactly 1 keeps the singular noun, so 0 gives "tracks". The plural is formed
     * by appending "s" alone.
     */
    private fun Int.count(noun: String) = "${formatCountInt(this)} ${if (this == 1) noun else "${noun}s"}"
}
