package com.velnoro.p3.domain.sound

/** How the library's map is arranged, by lists or by sound, as the user last picked it while the program runs. */
class ArrangementHolder {
    private var picked = GraphArrangement.ByLists

    val arrangement: GraphArrangement get() = picked

    fun setArrangement(arrangement: GraphArrangement) {
        picked = arrangement
    }
}
