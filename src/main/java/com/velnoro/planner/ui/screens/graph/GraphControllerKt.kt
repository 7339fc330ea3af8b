package com.velnoro.planner.ui.screens.graph

import com.velnoro.p3.domain.core.TagRepository

// Internal bridge to instantiate the implementation
fun create(tagRepository: TagRepository): GraphController? = GraphStreamProvider(tagRepository)
