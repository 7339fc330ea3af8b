/*
 * Builds the conflict dialog's text from a connection snapshot, using library-against-library
 * wording when the source is LIBRARY and account wording otherwise. The sides value is computed
 * first and feeds every label that names the two parties, so the title, body and buttons describe
 * the same pair. Only the keep-both label is fixed text; every other string comes from
 * AccountConflictTexts.
 */
package com.velnoro.p3.ui.shell.connection

import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.sync.connect.ConnectionSnapshot
import com.velnoro.p3.ui.texts.AccountConflictTexts

internal object ConnectionStateMapper {
    fun toState(snapshot: ConnectionSnapshot): ConnectionUiState {
        val source = snapshot.source.label
        // This one check picks every branch below; any other SourceType gets the account wording,
        // whose sides also name currentAccount and incomingAccount.
        val isLibrary = snapshot.source == SourceType.LIBRARY
        val sides = when {
            isLibrary -> AccountConflictTexts.sidesForLibraries(source)
            else -> AccountConflictTexts.sidesForAccounts(
                kind = source,
                libraryAccount = snapshot.currentAccount,
                signedInAs = snapshot.incomingAccount,
            )
        }
        return ConnectionUiState(
            title = if (isLibrary) {
                AccountConflictTexts.connectDifferentLibraryTitle(source)
            } else {
                AccountConflictTexts.connectDifferentAccountTitle(source)
            },
            body = if (isLibrary) {
                AccountConflictTexts.libraryReplaceText(
                    sides = sides,
                    tracks = snapshot.currentCount,
                    lists = snapshot.incomingCount,
                    incomingTracks = snapshot.currentTotal,
                    incomingPlaylists = snapshot.incomingTotal,
                )
            } else {
                // The account body names only the incoming account directly, while the sides built
                // above carry both accounts.
                AccountConflictTexts.signedInElsewhereText(
                    kind = source,
                    signedInAs = snapshot.incomingAccount,
                    sides = sides,
                    tracks = snapshot.currentCount,
                    lists = snapshot.incomingCount,
                )
            },
            keepBothLabel = "Keep both",
            mergeLabel = AccountConflictTexts.mergeLibrariesText(sides, isLibrary),
            replaceLabel = AccountConflictTexts.replaceWithText(sides),
            deleteImportLabel = AccountConflictTexts.deleteAndImportText(sides, snapshot.currentCount, snapshot.incomingCount),
            deleteTitle = AccountConflictTexts.deleteEverythingTitle(sides),
            deleteBody = AccountConflictTexts.deleteTracksText(snapshot.currentCount, snapshot.incomingCount),
        )
    }
}
