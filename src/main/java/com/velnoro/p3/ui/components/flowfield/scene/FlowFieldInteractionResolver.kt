package com.velnoro.p3.ui.components.flowfield.scene

import com.velnoro.p3.ui.components.flowfield.FlowFieldGraphViewEvents

/**
 * What a click on a track of the map does: a track not yet selected is selected; the selected
 * track plays, or pauses when it is the one playing. The hovered selected track shows the button
 * for that.
 */
object FlowFieldInteractionResolver {
    enum class OverlayMode { None, Play, Pause }

    sealed class ClickAction {
        data object None : ClickAction()
        data class Select(val id: String) : ClickAction()
        data class Play(val id: String) : ClickAction()
        data class Pause(val id: String) : ClickAction()
    }

    fun overlayMode(hoveredId: String?, selectedId: String?, isPlaying: Boolean, playingId: String?): OverlayMode = when {
        hoveredId == null || hoveredId != selectedId -> OverlayMode.None
        isPlaying && playingId == hoveredId -> OverlayMode.Pause
        else -> OverlayMode.Play
    }

    fun resolveClick(hoveredId: String?, selectedId: String?, isPlaying: Boolean, playingId: String?): ClickAction =
        when (overlayMode(hoveredId, selectedId, isPlaying, playingId)) {
            OverlayMode.Pause -> ClickAction.Pause(hoveredId!!)
            OverlayMode.Play -> ClickAction.Play(hoveredId!!)
            OverlayMode.None -> if (hoveredId != null) ClickAction.Select(hoveredId) else ClickAction.None
        }

    /** Hands [action] to [events]; selecting the track that is already selected does nothing. */
    fun dispatch(action: ClickAction, selectedId: String?, events: FlowFieldGraphViewEvents) {
        when (action) {
            is ClickAction.Select -> if (action.id != selectedId) events.onSelectionChanged(action.id)
            is ClickAction.Play -> events.onPlayRequested(action.id)
            is ClickAction.Pause -> events.onPauseRequested(action.id)
            ClickAction.None -> Unit
        }
    }
}
