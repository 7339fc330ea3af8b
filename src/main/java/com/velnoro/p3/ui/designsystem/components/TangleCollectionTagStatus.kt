package com.velnoro.p3.ui.designsystem.components

/** The sync state a collection tag shows. */
enum class TangleCollectionTagStatus {
    Normal,
    PendingCreation,
    PendingDeletion,
    Combined,
}

/** Collection tag heights. */
enum class TangleCollectionTagSize {
    Small,
    Medium,
}
