// Stand-in for FML's mod loading: for each META-INF/neoforge.mods.toml on the class path, it finds the
// @Mod class of that modId beside it and constructs it with its ModContainer active.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.neoforged.fml.common.Mod;

public final class ModLoader {
    /**
     * Ids are read with a line pattern rather than by parsing the TOML, so any line of the form
     * modId = "x" counts, in any table, unlike FML.
     */
    private static final Pattern MOD_ID = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"");

    private ModLoader() {
    }

    public static List<ModContainer> loadMods() throws IOException, URISyntaxException, ReflectiveOperationException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<ModContainer> mods = new ArrayList<>();
        for (URL toml : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            String text;
            try (InputStream in = toml.openStream()) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Matcher modIds = MOD_ID.matcher(text);
            Path root = modRoot(toml);
            while (modIds.find()) {
                mods.add(construct(modIds.group(1), root, loader));
            }
        }
        return mods;
    }

    private static Path modRoot(URL toml) throws IOException, URISyntaxException {
        if (!"jar".equals(toml.getProtocol())) {
            return Path.of(toml.toURI()).getParent().getParent();
        }
        try {
            return FileSystems.newFileSystem(toml.toURI(), Map.of()).getPath("/");
        } catch (FileSystemAlreadyExistsException e) {
            return FileSystems.getFileSystem(toml.toURI()).getPath("/");
        }
    }

    private static ModContainer construct(String modId, Path root, ClassLoader loader) throws IOException, ReflectiveOperationException {
        List<Path> classFiles;
        try (Stream<Path> files = Files.walk(root)) {
            classFiles = files.filter(file -> file.toString().endsWith(".class")).toList();
        }
        for (Path file : classFiles) {
            String name = root.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
            Class<?> type = Class.forName(name, false, loader);
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId)) {
                ModContainer container = new ModContainer(modId);
                ModLoadingContext.get().setActiveContainer(container);
                try {
                    // Only a no-argument constructor is called, unlike FML, which can also pass
                    // the mod's event bus, container or dist.
                    type.getDeclaredConstructor().newInstance();
                } finally {
                    ModLoadingContext.get().setActiveContainer(null);
                }
                return container;
            }
        }
        throw new IllegalStateException("No @Mod class for mod " + modId);
    }
}
