package com.talvolia.chatplus.config

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.talvolia.chatplus.ChatPlus
import com.talvolia.chatplus.translator.TranslationBackend
import com.talvolia.chatplus.translator.TranslatorCredentials
import com.talvolia.chatplus.util.ConfigFileIO
import java.io.File
import java.io.IOException
import net.minecraft.client.Minecraft

/** Settings that Gson fills from the config file; a field the file lacks keeps its default. */
class ConfigValues {
    var enabled = true
    var chatLinksEnabled = true
    var chatLinksBareDomains = true
    var chatLinksOverrideOtherClickEvents = false
    var translatorEnabled = false
    var translatorBackend = TranslationBackend.GOOGLE_UNOFFICIAL
    /** Google language codes; "auto" detects the source. */
    var translatorSourceLanguage = "auto"
    var translatorTargetLanguage = "en"
    var translatorCredentials = TranslatorCredentials(
        libreTranslateBaseUrl = "https://libretranslate.com",
        lingvaBaseUrl = "https://lingva.ml",
    )
}

object Config {
    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()

    var values = ConfigValues()
        private set

    private val file: File
        get() = File(Minecraft.getInstance().gameDirectory, "config/${ChatPlus.MOD_ID}.json")

    /** Reads the config file, or its backup when the file is missing or empty; defaults when neither holds one. */
    fun load() {
        values = try {
            ConfigFileIO.readTextWithBackup(file)?.let { gson.fromJson(it, ConfigValues::class.java) } ?: ConfigValues()
        } catch (e: JsonParseException) {
            ChatPlus.LOGGER.error("Config file {} is not valid JSON, using defaults", file, e)
            ConfigValues()
        }
    }

    fun save() {
        try {
            ConfigFileIO.writeTextAtomically(file, gson.toJson(values))
        } catch (e: IOException) {
            ChatPlus.LOGGER.error("Could not save config file {}", file, e)
        }
    }
}
