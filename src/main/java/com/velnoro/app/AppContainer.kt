package com.velnoro.app

import com.velnoro.app.ui.screens.tracks.TrackListViewModel
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.domain.undo.UndoController
import com.velnoro.p3.ui.screens.mergedialog.SyncMergeViewModel
import org.koin.mp.KoinPlatform

/**
 * The app's services as the shell's lifted pieces reach them outside composition. Each member
 * resolves from the running Koin container when it is read, so it always gives the one instance
 * the DI modules define.
 */
object AppContainer {
    val feedbackSink: FeedbackSink
        get() = KoinPlatform.getKoin().get()

    /** A new merge dialog view model on each call (the DI modules define it as a factory). */
    fun createMergeDialogViewModel(): SyncMergeViewModel = KoinPlatform.getKoin().get()

    /** The same services under the locator's name. */
    object AppLocator {
        val feedbackSink: FeedbackSink
            get() = AppContainer.feedbackSink

        /** The undo history that the shortcuts undo and redo. */
        fun history(): UndoController = KoinPlatform.getKoin().get()

        fun uiModels(): UiModels = UiModels
    }

    /** The screens' view models. */
    object UiModels {
        /** The library's tracks table. */
        fun tracksScreen(): TrackListViewModel = KoinPlatform.getKoin().get()
    }
}
