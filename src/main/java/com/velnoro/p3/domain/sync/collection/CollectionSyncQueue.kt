package com.velnoro.p3.domain.sync.collection

/** The device that the cloud library's uploads come from. */
interface CollectionSyncQueue {
    /** This device's id in the cloud library. */
    fun currentDeviceId(): String
}
