package com.velnoro.p3.domain.sound

/** How the library's map places its tracks: by the lists they are in, or by how they sound. */
enum class GraphArrangement {
    ByLists,
    BySound,
    ;

    companion object {
        /** The names the library graph's overlay uses: the flow field is by lists, the sound graph by sound. */
        val FlowField: GraphArrangement get() = ByLists
        val SoundGraph: GraphArrangement get() = BySound
    }
}
