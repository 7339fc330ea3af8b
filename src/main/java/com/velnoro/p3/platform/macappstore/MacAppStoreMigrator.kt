package com.velnoro.p3.platform.macappstore

import com.velnoro.p3.domain.core.LibraryRepository
import com.velnoro.p3.domain.feedback.FeedbackCoordinator
import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackMessage
import kotlinx.coroutines.flow.first

/**
 * After [MacAppStoreLibraryHandover] brought a library in, tells the user which of its sources
 * came over; the sandbox asks again for access to their folders when they next sync.
 */
class MacAppStoreMigrator(
    private val libraryRepository: LibraryRepository,
    private val feedbackCoordinator: FeedbackCoordinator,
) {
    suspend fun offerMigration() {
        if (!MacAppStoreLibraryHandover.handedOver) return
        val sources = libraryRepository.observeAll().first()
        feedbackCoordinator.show(
            FeedbackMessage(
                id = "mac-app-store-migration",
                title = "Your library moved over",
                message = "${sources.size} sources came over from your earlier Tangle. " +
                    "Allow access to their folders when they next sync.",
                intent = FeedbackIntent.Success,
                dismissible = true,
            ),
        )
    }
}
