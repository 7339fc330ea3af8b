package com.velnoro.p3.ui.components.filters

/**
 * How the rows of an advanced group (or the groups) join: all, any or none of them must hold.
 * [label] names it in the operator menu, [connector] joins the sections it joins ("Or where").
 */
enum class AdvancedGroupOperator(val label: String, val connector: String) {
    AllTrue("All are true", "And"),
    AnyTrue("Any is true", "Or"),
    NoneTrue("None are true", "Nor"),
}
