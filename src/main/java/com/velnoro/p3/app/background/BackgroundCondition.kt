/*
 * Declares one check reporting whether a background condition currently holds.
 */
package com.velnoro.p3.app.background

interface BackgroundCondition {
    fun isActive(): Boolean
}
