package com.velnoro.p3.ui.components.filters

/** How a filter row joins the rows before it; Not negates the row and joins it with And. */
enum class FilterConjunction { And, Or, Not }
