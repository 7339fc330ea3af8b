/*
 * Treats two tags as associated when their association keys are equal.
 */
package com.velnoro.p3.ui.menus.tagmenu

import com.velnoro.p3.domain.core.Tag

fun areAssociated(first: Tag, second: Tag): Boolean =
    first.associationKey == second.associationKey
