package com.velnoro.p3.ui.table

/** Which edge of its column a header or cell keeps its content against. */
enum class TableColumnAlignment { Start, End }

/** A column of the library table. */
typealias LibraryColumn = TableColumn
