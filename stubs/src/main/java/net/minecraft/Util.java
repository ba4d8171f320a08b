// Stand-in for Minecraft's Util: its background executor, for work off the client thread.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class Util {
    private static final ExecutorService BACKGROUND = Executors.newFixedThreadPool(2, task -> {
        Thread thread = new Thread(task, "Worker-Main");
        thread.setDaemon(true);
        return thread;
    });

    public static ExecutorService backgroundExecutor() {
        return BACKGROUND;
    }

    /** As the game stops: takes no more work and waits for what was handed in to finish. */
    public static void shutdownExecutors() throws InterruptedException {
        BACKGROUND.shutdown();
        BACKGROUND.awaitTermination(30, TimeUnit.SECONDS);
    }
}
