package com.tortavo.owner

import com.tortavo.owner.data.ServiceLocator
import com.tortavo.owner.data.api.SessionExpiryBus
import com.tortavo.owner.data.model.OwnerUser
import com.tortavo.owner.util.UiResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DataLayerTest : AppHarness() {
    private val repository get() = ServiceLocator.repository(app)

    @Test
    fun callsCarryTheStoredTokenAndA401ReachesTheBus() = runBlocking {
        var expired = false
        SessionExpiryBus.setListener { expired = true }
        assertEquals(UiResult.Error("These credentials do not match our records."), repository.login(backend.email, "wrong"))
        // The wrong password also gets a 401, yet the flag stays false, because a refused login is
        // not a lost session.
        assertFalse(expired)
        repository.login(backend.email, backend.password)
        assertEquals(UiResult.Success(OwnerUser(backend.name, backend.email)), repository.me())
        // Emptying the back end's token set makes the stored token unknown, so the next call gets
        // a 401.
        backend.tokens.clear()
        assertEquals(UiResult.Error("Unauthenticated."), repository.dashboard())
        assertTrue(expired)
    }

    @Test
    fun errorBodyGivesItsFirstFieldMessage() = runBlocking {
        // The e-mail is filled in, so the 422 body lists only the password error, and that message
        // comes back, not "The given data was invalid."
        assertEquals(UiResult.Error("The password field is required."), repository.login(backend.email, ""))
    }
}
