package com.velnoro.p3.ui.components.flowfield.scene

/** How a region's label is inked: as usual, brighter, greyed out, or not at all. */
enum class RegionLabelTone { Normal, Highlighted, Greyed, Hidden }
