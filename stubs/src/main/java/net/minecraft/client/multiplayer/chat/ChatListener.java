// Stand-in for Minecraft's ChatListener, with NeoForge's hook: a message from the server is posted as a
// ClientChatReceivedEvent, then the event's message, unless cancelled, is added to the chat.
package net.minecraft.client.multiplayer.chat;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.common.NeoForge;

public class ChatListener {
    private final Minecraft minecraft;

    public ChatListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void handleSystemMessage(Component message) {
        ClientChatReceivedEvent event = NeoForge.EVENT_BUS.post(new ClientChatReceivedEvent(message));
        if (!event.isCanceled()) {
            minecraft.gui.getChat().addMessage(event.getMessage());
        }
    }
}
