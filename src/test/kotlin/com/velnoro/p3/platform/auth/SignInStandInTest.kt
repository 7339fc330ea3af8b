package com.velnoro.p3.platform.auth

import com.velnoro.p3.api.auth.UserTier
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class SignInStandInTest {
    @Test
    fun supporterAccessNeedsASessionSavedAsPaid() = runBlocking {
        val session = SignInStandIn()
        assertFalse(session.hasSupporterAccess(force = true))

        // A sign-up waiting for its email confirmation is never confirmed without the server.
        session.start("user@example.invalid", "secret", force = false)
        assertEquals(EmailConfirmationCoordinator.ConfirmNowResult.CHECK_FAILED, session.confirmNow())
        assertFalse(session.hasSupporterAccess(force = true))
        assertFalse(session.refresh())

        session.saveSession("u1", "user@example.invalid", "access", "refresh", UserTier.FREE)
        assertFalse(session.hasSupporterAccess(force = true))

        // Only a caller's own PAID session passes, until it is cleared.
        session.saveSession("u1", "user@example.invalid", "access", "refresh", UserTier.PAID)
        assertTrue(session.hasSupporterAccess(force = false))
        session.clearSession()
        assertFalse(session.hasSupporterAccess(force = false))
    }
}
