package com.velnoro.app.ui.shell.syncresolve

/** Which combine suggestions the review lists: all, those of 90% or more, or the rest, which need a look. */
enum class CombineReviewFilter { All, HighConfidence, NeedsReview }
