/*
 * Wires the mod into NeoForge. The constructor runs platform setup and subscribes to received
 * chat. Each message is handed to the translator as received, and the event's message is then
 * replaced by a linkified copy.
 */
package com.talvolia.chatplus.neoforge

import com.talvolia.chatplus.ChatPlus
import com.talvolia.chatplus.features.ChatLinks
import com.talvolia.chatplus.translator.ChatTranslator
import net.neoforged.fml.common.Mod
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent
import net.neoforged.neoforge.common.NeoForge

@Mod(ChatPlus.MOD_ID)
class ChatPlusNeoForge {
    init {
        ChatPlusPlatformInitImpl.platformInit()
        NeoForge.EVENT_BUS.addListener(ClientChatReceivedEvent::class.java, ::onChatReceived)
    }

    private fun onChatReceived(event: ClientChatReceivedEvent) {
        ChatTranslator.onChatMessage(event.message)
        event.message = ChatLinks.linkify(event.message.copy())
    }
}
