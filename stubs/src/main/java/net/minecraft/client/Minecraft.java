// Stand-in for the game client: its game directory, chat, open screen and the client thread's task queue.
package net.minecraft.client;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.chat.ChatListener;

public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Gui gui = new Gui();
    public final Font font = new Font();
    public Screen screen;
    private final ChatListener chatListener = new ChatListener(this);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public ChatListener getChatListener() {
        return chatListener;
    }

    /** Queues the task for the client thread, which runs it at its next runAllTasks(). */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** The client loop's turn at its task queue; the host calls it from the client thread. */
    public void runAllTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(this, 854, 480);
        }
    }
}
