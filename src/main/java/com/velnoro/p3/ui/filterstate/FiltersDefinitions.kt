package com.velnoro.p3.ui.filterstate

import com.velnoro.p3.data.filtering.FilterRepositoryImpl
import com.velnoro.p3.domain.filtering.LibraryFilterSource
import com.velnoro.p3.ui.components.filters.FilterCatalogFlows
import com.velnoro.p3.ui.components.filters.VisibleFilterColumns
import com.velnoro.p3.ui.components.filters.tags.TagColumns
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * The filters part's definitions, for the ui module to take in with includes(filtersDefinitions);
 * each is built as AppFactories builds it.
 */
val filtersDefinitions = module {
    // The tracks table's filter bar, over the catalog's visible columns.
    single { FilterStateHolder(get(), VisibleFilterColumns, "tracks", get()) }
    // The tags table's, over the tag columns; its state stays apart from the tracks'.
    single(named("TagFilterViewModel")) { FilterStateHolder(get(), TagColumns, "tags", get()) }
    // The values the bar's list columns offer (artists, albums, genres, comments, labels, colours).
    single<LibraryFilterSource> { FilterRepositoryImpl(get(), get(), get(), get(), get()) }
    single { FilterCatalogFlows(get()) }
}
