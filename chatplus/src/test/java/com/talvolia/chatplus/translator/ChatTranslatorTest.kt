package com.talvolia.chatplus.translator

import com.talvolia.chatplus.TestGame
import com.talvolia.chatplus.TestGame.minecraft
import com.talvolia.chatplus.config.Config
import net.minecraft.network.chat.Component
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** Incoming chat translated by the mod as the game runs it, against the stand-in services. */
class ChatTranslatorTest : AgainstStandInServices() {
    @BeforeEach
    fun setUp() {
        TestGame.resetConfig()
        TestGame.chat.clear()
        Config.values.translatorEnabled = true
        Config.values.translatorTargetLanguage = "de"
    }

    /** Runs the client's tasks until the chat holds this many lines, or the wait is over. */
    private fun chatAfterTasks(lines: Int, waitMs: Long = 10_000): List<String> {
        val deadline = System.currentTimeMillis() + waitMs
        while (TestGame.chat.size < lines && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            minecraft.runAllTasks()
        }
        return TestGame.chat.map { it.string }
    }

    @Test
    fun `an incoming chat line is followed by its translation`() {
        minecraft.chatListener.handleSystemMessage(Component.literal("hello world"))

        assertEquals(listOf("hello world", "[Translated from English] hallo Welt"), chatAfterTasks(2))
    }

    @Test
    fun `a failed translation adds no line`() {
        Config.values.translatorBackend = TranslationBackend.DEEPL // with no key
        minecraft.chatListener.handleSystemMessage(Component.literal("hello world"))

        assertEquals(listOf("hello world"), chatAfterTasks(2, waitMs = 1_000))
    }
}
