package com.velnoro.p3.domain.table

import com.velnoro.p3.domain.core.Track2

/** What a table row presents: the track shown (its [source]) and the search text it highlights. */
data class TablePresentation(val source: Track2, val search: String = "")
