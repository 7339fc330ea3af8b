package com.velnoro.p3.domain.storedemo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * What the store demo bought in this run: the store it buys from ([currentStore]), the track keys
 * bought from each store for a playlist ([tracksByStore]) and the release and track keys bought
 * from a label's shop ([knownTags]). Nothing is paid and nothing downloads; [reset] forgets it all.
 */
class PurchaseRepository {
    private val target = MutableStateFlow(DemoStore.Bandcamp)
    private val boughtByStore = MutableStateFlow<Map<DemoStore, Set<String>>>(emptyMap())
    private val labelKeys = MutableStateFlow<Set<String>>(emptySet())

    val currentStore: StateFlow<DemoStore> = target.asStateFlow()
    val tracksByStore: StateFlow<Map<DemoStore, Set<String>>> = boughtByStore.asStateFlow()
    val knownTags: StateFlow<Set<String>> = labelKeys.asStateFlow()

    fun storeFlow(): StateFlow<DemoStore> = currentStore

    fun setTarget(store: DemoStore) {
        target.value = store
    }

    fun ownedKeys(): Flow<Map<DemoStore, Set<String>>> = tracksByStore

    fun purchase(store: DemoStore, keys: List<String>) {
        boughtByStore.update { it + (store to it[store].orEmpty() + keys) }
    }

    fun purchasedKeys(): Flow<Set<String>> = knownTags

    fun addPurchase(key: String) {
        labelKeys.update { it + key }
    }

    fun reset() {
        boughtByStore.value = emptyMap()
        labelKeys.value = emptySet()
    }
}
