/*
 * Builds the mod's options screen, where each config value gets a button or text box bound to its
 * property, stacked down the centre. The widgets write straight into the live Config.values
 * objects as the player changes them, so other code reading Config.values sees the change at once.
 * Closing the screen writes the values to disk and returns to the parent screen.
 */
package com.talvolia.chatplus.config

import com.talvolia.chatplus.hud.EDIT_BOX_HEIGHT
import com.talvolia.chatplus.translator.TranslationBackend
import kotlin.reflect.KMutableProperty0
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

object ConfigScreen {
    fun getConfigScreen(parent: Screen?): Screen = OptionsScreen(parent)

    /** A widget per config value, one under another; closing it saves the config. */
    private class OptionsScreen(private val parent: Screen?) : Screen(Component.literal("ChatPlus")) {
        private var nextY = 0

        override fun init() {
            // Resetting nextY here makes the rows start at the top each time init builds the
            // widgets.
            nextY = 20
            val values = Config.values
            toggle("Enabled", values::enabled)
            toggle("Chat links", values::chatLinksEnabled)
            toggle("Bare domains", values::chatLinksBareDomains)
            toggle("Override click events", values::chatLinksOverrideOtherClickEvents)
            toggle("Translate chat", values::translatorEnabled)
            // Each press moves to the next backend by ordinal, and the modulo wraps from the last,
            // BAIDU, back to the first, GOOGLE_UNOFFICIAL.
            button("Translation service", values::translatorBackend, { it.name }) {
                TranslationBackend.entries[(it.ordinal + 1) % TranslationBackend.entries.size]
            }
            edit("Source language", values::translatorSourceLanguage)
            edit("Target language", values::translatorTargetLanguage)
            // The edit boxes below are bound to this credentials object as it is now. If
            // Config.load later replaces values, an open screen keeps editing the old objects.
            val credentials = values.translatorCredentials
            edit("Google Cloud API key", credentials::googleCloudApiKey)
            edit("DeepL API key", credentials::deeplApiKey)
            edit("Azure key", credentials::azureTranslatorKey)
            edit("Azure region", credentials::azureTranslatorRegion)
            edit("LibreTranslate URL", credentials::libreTranslateBaseUrl)
            edit("LibreTranslate API key", credentials::libreTranslateApiKey)
            edit("Lingva URL", credentials::lingvaBaseUrl)
            edit("MyMemory email", credentials::myMemoryEmail)
            edit("Baidu app id", credentials::baiduAppId)
            edit("Baidu secret key", credentials::baiduSecretKey)
        }

        // Each press flips the boolean. For example, Bare domains defaults to true, so one press
        // shows "Bare domains: OFF".
        private fun toggle(label: String, value: KMutableProperty0<Boolean>) =
            button(label, value, { if (it) "ON" else "OFF" }) { !it }

        /** A button showing "label: value" that sets the value to next(value) when pressed. */
        private fun <T> button(label: String, value: KMutableProperty0<T>, text: (T) -> String, next: (T) -> T) {
            // message() rereads the property each time, so after a press the label shows the new
            // value and not the one from creation.
            fun message() = Component.literal("$label: ${text(value.get())}")
            val button = Button.builder(message()) { button ->
                value.set(next(value.get()))
                button.message = message()
            }
            // Buttons are 200 wide and centred on width / 2, and each takes a 20-pixel row.
            addRenderableWidget(button.bounds(width / 2 - 100, nextRow(20), 200, 20).build())
        }

        private fun edit(label: String, value: KMutableProperty0<String>) {
            // The box starts with the current value, and its responder writes every edit straight
            // back to the property. Texts are capped at 256 characters.
            val box = EditBox(font, width / 2 - 100, nextRow(EDIT_BOX_HEIGHT), 200, EDIT_BOX_HEIGHT, Component.literal(label))
            box.setMaxLength(256)
            box.value = value.get()
            box.setResponder(value::set)
            addRenderableWidget(box)
        }

        // Returns the current row top, then moves nextY down by the row height plus a 4-pixel gap.
        // For example, from 20 a button row yields 20 and leaves nextY at 44.
        private fun nextRow(height: Int): Int = nextY.also { nextY += height + 4 }

        // Saving first means the file already holds the edits when the parent screen comes back.
        override fun onClose() {
            Config.save()
            minecraft.setScreen(parent)
        }
    }
}
