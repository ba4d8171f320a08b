/*
 * Runs NeoForge-side initialization: calls VoskJnaEncoding.ensure(), then ChatPlus.init(), then
 * registers ConfigScreen as the mod's config screen factory.
 */
package com.talvolia.chatplus.neoforge

import com.talvolia.chatplus.ChatPlus
import com.talvolia.chatplus.config.ConfigScreen
import com.talvolia.chatplus.features.speechtotext.VoskJnaEncoding
import net.neoforged.fml.ModLoadingContext
import net.neoforged.neoforge.client.gui.IConfigScreenFactory

object ChatPlusPlatformInitImpl {
    @JvmStatic
    fun platformInit() {
        VoskJnaEncoding.ensure()
        ChatPlus.init()

        ModLoadingContext.get().registerExtensionPoint(IConfigScreenFactory::class.java) {
            // Ignores the mod container and passes the screen the config screen was opened from to
            // ConfigScreen.
            IConfigScreenFactory { _, screen -> ConfigScreen.getConfigScreen(screen) }
        }
    }
}
