package com.velnoro.app.ui.shell.syncresolve

/** Where a row of the sync source table stands, as its status cell shows it. */
enum class SyncSourceStatus {
    Synced,
    WaitingToSync,
    Syncing,
    Connecting,
    AwaitingReview,
    Interrupted,
    SyncFailed,
    AccountDisconnected,
    Restoring,
}

/** What a row's actions cell offers: sync (Default), stop, review, resume, retry, reconnect, or nothing here. */
enum class SyncSourceActionState {
    Default,
    Syncing,
    Reviewing,
    Interrupted,
    SyncFailed,
    AccountDisconnected,
    SyncsElsewhere,
    Restoring,
}
