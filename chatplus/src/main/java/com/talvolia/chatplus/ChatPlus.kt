/*
 * Holds the mod id and shared logger; init loads the saved config into Config.values.
 */
package com.talvolia.chatplus

import com.talvolia.chatplus.config.Config
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

object ChatPlus {
    const val MOD_ID = "chatplus"

    @JvmField
    val LOGGER: Logger = LogManager.getLogger(MOD_ID)

    fun init() {
        Config.load()
    }
}
