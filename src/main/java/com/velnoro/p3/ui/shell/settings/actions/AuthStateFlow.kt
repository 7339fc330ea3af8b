/*
 * Wraps a flow of auth events so collectors receive only success and error events. Collecting it
 * collects the source through a filtering collector that forwards matching events downstream in
 * their original order.
 */
package com.velnoro.p3.ui.shell.settings.actions

import com.velnoro.p3.platform.auth.AuthEvent
import com.velnoro.p3.platform.auth.AuthEvent.AuthEventError
import com.velnoro.p3.platform.auth.AuthEvent.AuthEventSuccess
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AuthStateFlow(
    private val source: Flow<AuthEvent>,
) : Flow<AuthEvent> {
    override suspend fun collect(collector: FlowCollector<AuthEvent>) {
        // Each call collects the source again and does not share it between collectors.
        return source.collect(AuthEventFilter(collector))
    }

    // Passes on only success and error events; all other events are dropped.
    class AuthEventFilter(
        private val downstream: FlowCollector<AuthEvent>,
    ) : FlowCollector<AuthEvent> {
        override suspend fun emit(value: AuthEvent) {
            // A statement-form when needs no else branch, so other event types reach no branch.
            when (value) {
                is AuthEventSuccess -> downstream.emit(value)
                is AuthEventError -> downstream.emit(value)
            }
        }
    }
}
