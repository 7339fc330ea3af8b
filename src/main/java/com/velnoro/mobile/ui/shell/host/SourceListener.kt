/*
 * Declares callbacks for receiving a loaded source list and filter-text changes.
 */
package com.velnoro.mobile.ui.shell.host

import com.velnoro.p3.domain.core.Source

interface SourceListener {
    fun onSourcesLoaded(sources: List<Source>)
    fun onFilterChanged(filter: String)
}
