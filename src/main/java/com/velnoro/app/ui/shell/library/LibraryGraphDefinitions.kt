package com.velnoro.app.ui.shell.library

import com.velnoro.p3.data.graph.flowfield.FlowFieldData
import com.velnoro.p3.domain.graph.flowfield.FlowFieldController
import com.velnoro.p3.domain.graph.flowfield.FlowFieldSource
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * The library's map: its data, its lists and the controller that lays it out (in the "AppScope"
 * scope), and the library's view state, which says whether App shows the table or the map.
 */
val graphDefinitions = module {
    single { LibraryStateHolder() }
    single { FlowFieldData(db = get(), repository = get()) }
    single { FlowFieldSource(repository = get()) }
    single { FlowFieldController(get<FlowFieldData>().source(), get<FlowFieldSource>().dataFlow(), get(named("AppScope"))) }
}
