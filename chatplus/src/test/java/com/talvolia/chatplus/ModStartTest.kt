/*
 * Drives the mod through the test client the way a player would: opening its config screen from
 * the mod list, receiving server chat, and loading an emptied config file. Each test starts with
 * no config directory, default values and an empty chat.
 */
package com.talvolia.chatplus

import com.google.gson.JsonParser
import com.talvolia.chatplus.TestGame.minecraft
import com.talvolia.chatplus.TestGame.mod
import com.talvolia.chatplus.config.Config
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.neoforged.neoforge.client.gui.IConfigScreenFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class ModStartTest {
    @BeforeEach
    fun setUp() {
        TestGame.resetConfig()
        TestGame.chat.clear()
    }

    @Test
    fun `config screen from the mod list saves a pressed switch when closed`() {
        val modList = object : Screen(Component.literal("Mods")) {}
        // The screen comes from the IConfigScreenFactory extension the mod registered, the same
        // way a mod list asks for it.
        val factory = mod.getCustomExtension(IConfigScreenFactory::class.java).get()
        minecraft.setScreen(factory.createScreen(mod, modList))

        val bareDomains = minecraft.screen.children().filterIsInstance<Button>()
            .single { it.message.string.startsWith("Bare domains") }
        // Bare domains starts ON by default, so one press turns it OFF.
        bareDomains.onPress()
        assertEquals("Bare domains: OFF", bareDomains.message.string)
        minecraft.screen.onClose()

        // Closing must hand the screen back to the modList parent and leave the saved file showing
        // the pressed switch.
        assertSame(modList, minecraft.screen)
        val saved = JsonParser.parseString(TestGame.configFile.readText()).asJsonObject
        assertFalse(saved["chatLinksBareDomains"].asBoolean)
    }

    @Test
    fun `chat message from the server arrives with its links`() {
        // The test expects the comma and the period to stay out of both links, and the bare domain
        // to get an https scheme.
        minecraft.chatListener.handleSystemMessage(Component.literal("see https://example.com/x, or example.org."))

        val line = TestGame.chat.single()
        assertEquals("see https://example.com/x, or example.org.", line.string)
        assertEquals(listOf("https://example.com/x", "https://example.org"), links(line))
    }

    @Test
    fun `config is read from the backup when the file is empty`() {
        // The test expects the backup to hold the first save, where links are off and bare domains
        // are still on. The emptied file then sends load to that backup.
        Config.values.chatLinksEnabled = false
        Config.save()
        Config.values.chatLinksBareDomains = false
        Config.save()
        TestGame.configFile.writeText("")

        Config.load()

        assertFalse(Config.values.chatLinksEnabled)
        assertTrue(Config.values.chatLinksBareDomains)
    }
}
