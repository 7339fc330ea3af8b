/*
 * Resolves the given set of selected ids against a layout into a selection.
 */
package com.velnoro.p3.ui.components.flowfield.render

import com.velnoro.p3.ui.components.flowfield.scene.FlowFieldLayout
import com.velnoro.p3.ui.components.flowfield.scene.FlowFieldSelection

fun buildSelection(layout: FlowFieldLayout, selectedIds: Set<String>): FlowFieldSelection =
    FlowFieldSelection.select(layout, selectedIds)
