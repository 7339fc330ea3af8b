package com.velnoro.app.ui.shell.syncresolve

import com.velnoro.app.ui.shell.dialogs.CombineListCandidate
import com.velnoro.app.ui.shell.dialogs.CombineListTrack

/** Bundles the review dialog's callbacks. */
class ReviewCallbacks(
    val loadTracks: suspend (List<CombineListCandidate>) -> List<CombineListTrack>,
    val onKeepSeparate: (String) -> Unit,
    val onDismiss: (String) -> Unit,
    val onCombine: (String, List<String>) -> Unit,
    val onNoActiveSuggestions: () -> Unit,
    val onFindMatches: () -> Unit,
    val onUndo: (String) -> Unit,
    val onToggleList: (String, String) -> Unit,
    val onAcknowledgeSettled: () -> Unit,
    val onReviewFilter: (CombineReviewFilter) -> Unit,
    val onOpenDetailSuggestionId: (String) -> Unit
)
