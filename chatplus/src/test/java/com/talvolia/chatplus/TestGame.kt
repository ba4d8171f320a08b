/*
 * Provides one client and one loaded mod shared by every test, plus the chat list and config file
 * path the tests inspect. resetConfig deletes the whole config directory and then loads, so each
 * test begins from defaults.
 */
package com.talvolia.chatplus

import com.talvolia.chatplus.config.Config
import java.io.File
import java.nio.file.Files
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.ClickEvent
import net.minecraft.network.chat.Component
import net.neoforged.fml.ModLoader

/** One game client for all tests, with the mod built by the stand-in of FML. */
object TestGame {
    val minecraft = Minecraft(Files.createTempDirectory("chatplus-game").toFile())
    val mod = ModLoader.loadMods().single()
    val chat: MutableList<Component> get() = minecraft.gui.chat.messages
    val configFile get() = File(minecraft.gameDirectory, "config/chatplus.json")

    fun resetConfig() {
        configFile.parentFile.deleteRecursively()
        Config.load()
    }
}

/**
 * Collects OpenUrl targets depth first, taking this component's target before those of its
 * siblings.
 */
fun links(component: Component): List<String> =
    listOfNotNull((component.style.clickEvent as? ClickEvent.OpenUrl)?.uri?.toString()) + component.siblings.flatMap(::links)
