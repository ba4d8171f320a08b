/*
 * Tracks a timed block: after triggerCooldown, blocked stays true until the cooldown period has
 * passed.
 */
package com.talvolia.chatplus.translator

class TranslationRateLimit(private val cooldownMs: Long = DEFAULT_COOLDOWN_MS) {

	companion object {
		/**
		 * 5 * 60 * 1000 = 300000 ms, which is five minutes.
		 */
		const val DEFAULT_COOLDOWN_MS: Long = 5 * 60 * 1000
	}

	/**
	 * The starting value of zero means a new limiter is not blocked.
	 */
	@Volatile
	private var blockedUntil: Long = 0

	val blocked: Boolean
		get() = System.currentTimeMillis() < blockedUntil

	fun triggerCooldown() {
		blockedUntil = System.currentTimeMillis() + cooldownMs
	}
}
