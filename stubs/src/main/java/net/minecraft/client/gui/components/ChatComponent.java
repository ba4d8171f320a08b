// Stand-in for Minecraft's chat window: it keeps the lines it is given, for the host to show.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();

    public void addMessage(Component message) {
        messages.add(message);
    }

    /** Every line added so far, oldest first (the stand-in's own way to read the chat). */
    public List<Component> getMessages() {
        return messages;
    }
}
