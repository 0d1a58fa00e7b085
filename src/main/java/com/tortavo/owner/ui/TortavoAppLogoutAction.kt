package com.tortavo.owner.ui

import com.tortavo.owner.ui.auth.AuthViewModel

/**
 * Lambda wiring for [TortavoApp]'s logout callback.
 */
internal class TortavoAppLogoutAction(
    private val authViewModel: AuthViewModel,
) : () -> Unit {
    override fun invoke() {
        // Each invoke forwards to logout, so repeated calls log out repeatedly.
        authViewModel.logout()
    }
}
