/*
 * Holds rows of string pairs, an optional note, and buttons, which default to none.
 */
package com.velnoro.payments.ui.shell.membership

data class MyPerksMembershipUi(
    val rows: List<Pair<String, String>>,
    val note: String? = null,
    val buttons: List<MyPerksButtonUi> = emptyList(),
)
