package com.talvolia.chatplus.translator

import com.talvolia.chatplus.ChatPlus
import com.talvolia.chatplus.config.Config
import com.talvolia.chatplus.util.ClientExecutor
import net.minecraft.Util
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component

object ChatTranslator {
    /**
     * While the mod and translation are on, translates the message's text off the client thread with the
     * configured service, and adds the translation to the chat on the client thread.
     */
    fun onChatMessage(message: Component) {
        val values = Config.values
        if (!values.enabled || !values.translatorEnabled) {
            return
        }
        val from = language(values.translatorSourceLanguage)
        val to = language(values.translatorTargetLanguage)
        if (from == null || to == null) {
            logFailure(values.translatorBackend, FailureKind.UNSUPPORTED_LANGUAGE, "${values.translatorSourceLanguage} to ${values.translatorTargetLanguage}")
            return
        }
        val text = message.string
        val provider = TranslationProviders[values.translatorBackend]
        val credentials = values.translatorCredentials.copy()
        Util.backgroundExecutor().execute {
            when (val result = provider.translate(text, from, to, credentials)) {
                is ProviderResult.Success -> ClientExecutor.runOnClient {
                    val source = result.detected?.let { " from ${it.name}" } ?: ""
                    Minecraft.getInstance().gui.chat.addMessage(Component.literal("[Translated$source] ${result.text}"))
                }
                is ProviderResult.Failure -> logFailure(provider.backend, result.kind, result.detail)
            }
        }
    }

    /** The language of this Google code, or the auto-detect sentinel for "auto". */
    private fun language(googleCode: String): Language? =
        (LanguageManager.languages + LanguageManager.autoLang).firstOrNull { it.googleCode.equals(googleCode.trim(), ignoreCase = true) }

    private fun logFailure(backend: TranslationBackend, kind: FailureKind, detail: String?) {
        ChatPlus.LOGGER.warn("Chat translation through {} failed: {} {}", backend, kind, detail ?: "")
    }
}
