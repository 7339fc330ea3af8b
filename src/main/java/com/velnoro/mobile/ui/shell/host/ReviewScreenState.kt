/*
 * Carries what a review screen reads: optional flows for combine results, pending count, loading,
 * progress and account state, plus callbacks for search, naming and source selection.
 */
package com.velnoro.mobile.ui.shell.host

import androidx.compose.runtime.Stable
import com.velnoro.music.ui.designsystem.icons.SourceKind
import com.velnoro.p3.domain.combine.CombineMatch
import com.velnoro.p3.domain.feedback.FeedbackSink
import com.velnoro.app.ui.shell.syncresolve.CombineSuggestionTitle
import kotlinx.coroutines.flow.StateFlow

@Stable
internal class ReviewScreenState(
    val feedback: FeedbackSink? = null,
    val combineResults: StateFlow<Map<Long, CombineMatch>>? = null,
    val onReview: (songId: Long) -> Unit = {},
    val detail: CombineSuggestionTitle? = null,
    val pendingCount: StateFlow<Int>? = null,
    val loading: StateFlow<Boolean>? = null,
    val progress: StateFlow<Int>? = null,
    val uiState: StateFlow<CompactYouAccount>? = null,
    val canSave: () -> Boolean = { false },
    val searchQuery: String = "",
    val selection: NoticeBus? = null,
    val onSearchChanged: (String) -> Unit = {},
    val onNameChanged: (String) -> Unit = {},
    val onSourceSelected: (kind: SourceKind) -> Unit = {},
)
