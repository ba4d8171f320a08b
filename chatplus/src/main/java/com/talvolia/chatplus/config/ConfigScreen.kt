package com.talvolia.chatplus.config

import kotlin.reflect.KMutableProperty0
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

object ConfigScreen {
    fun getConfigScreen(parent: Screen?): Screen = OptionsScreen(parent)

    /** A widget per config value, one under another; closing it saves the config. */
    private class OptionsScreen(private val parent: Screen?) : Screen(Component.literal("ChatPlus")) {
        private var nextY = 0

        override fun init() {
            nextY = 20
            val values = Config.values
            toggle("Enabled", values::enabled)
            toggle("Chat links", values::chatLinksEnabled)
            toggle("Bare domains", values::chatLinksBareDomains)
            toggle("Override click events", values::chatLinksOverrideOtherClickEvents)
        }

        private fun toggle(label: String, value: KMutableProperty0<Boolean>) {
            val button = Button.builder(toggleText(label, value.get())) { button ->
                value.set(!value.get())
                button.message = toggleText(label, value.get())
            }
            addRenderableWidget(button.bounds(width / 2 - 100, nextRow(20), 200, 20).build())
        }

        private fun toggleText(label: String, on: Boolean) = Component.literal("$label: ${if (on) "ON" else "OFF"}")

        private fun nextRow(height: Int): Int = nextY.also { nextY += height + 4 }

        override fun onClose() {
            Config.save()
            minecraft.setScreen(parent)
        }
    }
}
