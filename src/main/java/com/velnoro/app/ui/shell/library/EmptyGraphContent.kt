package com.velnoro.app.ui.shell.library

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import com.velnoro.p3.domain.graph.flowfield.FlowFieldArtifact

/** Graph slot content that draws nothing. */
val EmptyGraphContent: @Composable BoxScope.(FlowFieldArtifact) -> Unit = {}
