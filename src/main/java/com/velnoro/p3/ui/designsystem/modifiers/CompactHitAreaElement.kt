/*
 * Stateless singleton element that builds one CompactHitAreaNode; having no parameters, update
 * does nothing and only this same object compares equal.
 */
package com.velnoro.p3.ui.designsystem.modifiers

import androidx.compose.ui.node.ModifierNodeElement

internal object CompactHitAreaElement : ModifierNodeElement<CompactHitAreaNode>() {
    override fun create(): CompactHitAreaNode = CompactHitAreaNode()

    override fun update(node: CompactHitAreaNode) = Unit

    override fun equals(other: Any?): Boolean = other === this

    override fun hashCode(): Int = "compactHitArea".hashCode()
}
