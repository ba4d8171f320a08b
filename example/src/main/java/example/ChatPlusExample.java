// Does the game's part for the mod: builds it as FML does, then reads standard input a line at a time.
// A plain line arrives as a chat message from the server; ":config", ":press LABEL", ":type LABEL=TEXT" and
// ":close" open the mod's config screen from the mod list and work its widgets as a player would.
// With -Dstandin.services=true it first starts the stand-in of the translation services (stubs/).
package example;

import com.sun.net.httpserver.HttpsServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import standin.TranslationServices;

public final class ChatPlusExample {
    public static void main(String[] args) throws Exception {
        HttpsServer services = Boolean.getBoolean("standin.services") ? TranslationServices.start(443) : null;
        Minecraft minecraft = new Minecraft(new File("run"));
        ModContainer mod = ModLoader.loadMods().get(0);
        BlockingQueue<Optional<String>> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            in.lines().forEach(line -> input.add(Optional.of(line)));
            input.add(Optional.empty());
        });
        reader.setDaemon(true);
        reader.start();
        // The client loop: each turn takes a line if one came, then runs the client's tasks and shows new chat.
        int shown = 0;
        for (Optional<String> line; (line = input.poll(50, TimeUnit.MILLISECONDS)) == null || line.isPresent(); ) {
            if (line != null) {
                handle(minecraft, mod, line.get());
            }
            minecraft.runAllTasks();
            shown = printChat(minecraft, shown);
        }
        // At the end of input the game stops, letting background work such as pending translations finish.
        Util.shutdownExecutors();
        minecraft.runAllTasks();
        printChat(minecraft, shown);
        if (services != null) {
            services.stop(0);
        }
    }

    private static void handle(Minecraft minecraft, ModContainer mod, String line) {
        if (line.equals(":config")) {
            Screen modList = new Screen(Component.literal("Mods")) {
            };
            minecraft.setScreen(modList);
            mod.getCustomExtension(IConfigScreenFactory.class).ifPresent(factory -> minecraft.setScreen(factory.createScreen(mod, modList)));
            minecraft.screen.children().forEach(ChatPlusExample::printWidget);
        } else if (line.startsWith(":press ") || line.startsWith(":type ")) {
            String[] labelAndText = line.substring(line.indexOf(' ') + 1).split("=", 2);
            AbstractWidget widget = minecraft.screen.children().stream()
                .filter(w -> w.getMessage().getString().startsWith(labelAndText[0])).findFirst().orElseThrow();
            if (widget instanceof Button button) {
                button.onPress();
            } else if (widget instanceof EditBox box) {
                box.setValue(labelAndText.length > 1 ? labelAndText[1] : "");
            }
            printWidget(widget);
        } else if (line.equals(":close")) {
            minecraft.screen.onClose();
            System.out.println("[screen] closed, back to " + minecraft.screen.getTitle().getString());
        } else {
            minecraft.getChatListener().handleSystemMessage(Component.literal(line));
        }
    }

    private static void printWidget(AbstractWidget widget) {
        String value = widget instanceof EditBox box ? " = " + box.getValue() : "";
        System.out.println("[screen] " + widget.getMessage().getString() + value);
    }

    /** Prints the chat lines after the first {@code shown}, each with the targets of its links. */
    private static int printChat(Minecraft minecraft, int shown) {
        List<Component> messages = minecraft.gui.getChat().getMessages();
        for (Component message : messages.subList(shown, messages.size())) {
            System.out.println("[chat] " + message.getString());
            List<String> links = new ArrayList<>();
            collectLinks(message, links);
            links.forEach(link -> System.out.println("       link: " + link));
        }
        return messages.size();
    }

    private static void collectLinks(Component component, List<String> links) {
        if (component.getStyle().getClickEvent() instanceof ClickEvent.OpenUrl open) {
            links.add(open.uri().toString());
        }
        component.getSiblings().forEach(sibling -> collectLinks(sibling, links));
    }
}
