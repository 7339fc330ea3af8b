/*
 * Resolves TagRepository from the Koin scope on each call and runs inWriteTransaction with an
 * empty block.
 */
package com.velnoro.p3.di

import com.velnoro.p3.domain.core.TagRepository
import org.koin.core.scope.Scope

internal class WriteTransactionRunner(private val koin: Scope) {
    suspend operator fun invoke() {
        koin.get<TagRepository>().inWriteTransaction { }
    }
}
