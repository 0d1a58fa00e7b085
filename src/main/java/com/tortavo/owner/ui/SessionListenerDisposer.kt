package com.tortavo.owner.ui

import androidx.compose.runtime.DisposableEffectResult
import com.tortavo.owner.data.api.SessionExpiryBus

/**
 * Clears [SessionExpiryBus.listener] when the session-expiry [DisposableEffect] is removed.
 */
class SessionListenerDisposer : DisposableEffectResult {
	override fun dispose() {
		// Clears whichever listener is currently set, not only one this effect installed.
		if (SessionExpiryBus.listener != null) {
			SessionExpiryBus.listener = null
		}
	}
}
