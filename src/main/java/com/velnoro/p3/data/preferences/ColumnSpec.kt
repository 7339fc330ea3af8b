package com.velnoro.p3.data.preferences

import kotlinx.serialization.Serializable

/** One table column as the user left it: its width in dp and whether it shows; null keeps the default. */
@Serializable
data class ColumnSpec(val key: String, val width: Float? = null, val visible: Boolean? = null) {
    val widthDp: Float? get() = width
}

/** A table's columns in their order. */
@Serializable
data class ColumnLayout(val columns: List<ColumnSpec> = emptyList())
