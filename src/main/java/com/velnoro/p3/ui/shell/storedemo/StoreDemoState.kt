package com.velnoro.p3.ui.shell.storedemo

import androidx.compose.runtime.Stable
import com.velnoro.p3.domain.core.Tag
import com.velnoro.p3.domain.storedemo.DemoStore

/**
 * The store demo inputs bundled into one value: the active [store], the selectable [stores],
 * callbacks to select a store, reset and open a tag, and the [purchaseCount].
 */
@Stable
class StoreDemoState(
    val store: DemoStore,
    val stores: List<DemoStore>,
    val onSelect: (DemoStore) -> Unit,
    val onReset: () -> Unit,
    val onOpen: (Tag) -> Unit,
    val purchaseCount: Int,
)
