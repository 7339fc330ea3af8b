package com.velnoro.app

import com.velnoro.app.ui.screens.tracks.TrackListViewModel
import com.velnoro.p3.domain.core.Source
import com.velnoro.p3.domain.core.SourceType
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.p3.domain.undo.UndoController
import com.velnoro.p3.platform.features.FeatureFlags
import com.velnoro.p3.ui.screens.mergedialog.SyncMergeViewModel
import kotlinx.coroutines.flow.StateFlow
import org.koin.mp.KoinPlatform

/**
 * The app's services as the shell's lifted pieces reach them outside composition. Each member
 * resolves from the running Koin container when it is read, so it always gives the one instance
 * the DI modules define.
 */
object AppContainer {
    val feedbackSink: FeedbackSink
        get() = KoinPlatform.getKoin().get()

    /** The gate of Rekordbox's live write (its flag): while it is on, Rekordbox is updated as it goes, without a notice a sync. */
    val featureGate: Gate
        get() = Gate(KoinPlatform.getKoin().get<FeatureFlags>().rekordboxLiveWriteEnabled)

    class Gate(val enabledFlow: StateFlow<Boolean>)

    /** The sources the program knows by kind. */
    val sourceRegistry = SourceRegistry

    object SourceRegistry {
        private val linkedTypes = setOf(SourceType.RekordboxSoundcloud, SourceType.RekordboxTidal, SourceType.RekordboxBeatport, SourceType.RekordboxBeatsource)

        /** True for a service linked in Rekordbox, which syncs with Rekordbox rather than by itself. */
        fun isLinked(source: Source): Boolean = source.type in linkedTypes
    }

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
