package com.velnoro.p3.ui.components.flowfield.scene

object NodeIndexMapper {
    /**
     * Resolves map names in order to graph indices, skipping names the graph does not cover.
     *
     * @param names Ordered map names, possibly duplicated.
     * @param indexByName Map names to node indices.
     */
    fun indicesOfNames(names: List<String>, indexByName: Map<String, Int>): IntArray =
        names.mapNotNull { indexByName[it] }.toIntArray()

    /**
     * Resolves map names in order to graph indices, collapsing an index that repeats the one right before it
     * (non-adjacent repeats are kept). Names the graph does not cover are skipped.
     *
     * @param names Ordered map names, possibly duplicated.
     * @param indexByName Map names to node indices.
     */
    fun mapNamesToIndices(names: List<String>, indexByName: Map<String, Int>): IntArray {
        val result = ArrayList<Int>(names.size)
        for (name in names) {
            val index = indexByName[name] ?: continue
            // Only a repeat of the previous kept index is dropped; a skipped name between two repeats
            // still lets them collapse.
            if (result.lastOrNull() == index) continue
            result.add(index)
        }
        return result.toIntArray()
    }
}
