package com.velnoro.app.ui.shell.syncresolve

import com.velnoro.app.ui.shell.dialogs.CombineListCandidate
import com.velnoro.app.ui.shell.dialogs.CombineListTrack

/** Bundles the review dialog's callbacks. */
class ReviewCallbacks(
    val onLoadTracks: suspend (List<CombineListCandidate>) -> List<CombineListTrack>,
    val onKeepSeparate: (String) -> Unit,
    val onIgnore: (String) -> Unit,
    val onCombine: (String, List<String>) -> Unit,
    val onAllResolved: () -> Unit,
    val onFindMatches: () -> Unit,
    val onUndo: (String) -> Unit,
    val onToggleList: (String, String) -> Unit,
    val onAcknowledge: () -> Unit,
    val onSelectFilter: (CombineReviewFilter) -> Unit,
    val onOpenDetails: (String?) -> Unit,
    val onOpenCheck: () -> Unit,
)
