// Stand-in for Fabric Loader: the mods are the fabric.mod.json files that the context class loader
// sees (read with Gson); the config folder is config/ in the game folder, the working folder.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class FabricLoader {
    private static FabricLoader instance;
    private final ClassLoader loader = Thread.currentThread().getContextClassLoader();
    private final Map<String, JsonObject> mods = new HashMap<>();

    private FabricLoader() throws IOException {
        for (var url : Collections.list(loader.getResources("fabric.mod.json")))
            try (var in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                var mod = JsonParser.parseReader(in).getAsJsonObject();
                mods.put(mod.get("id").getAsString(), mod);
            }
    }

    public static synchronized FabricLoader getInstance() {
        try {
            if (instance == null)
                instance = new FabricLoader();
            return instance;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id))
                .map(mod -> (ModContainer) () -> () -> () -> mod.get("version").getAsString());
    }

    public Path getConfigDir() {
        try {
            return Files.createDirectories(Path.of("config"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The entrypoints of that kind that the mods declare, created. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) throws ReflectiveOperationException {
        var entrypoints = new ArrayList<T>();
        // In this stub, a mod with no entrypoints object or no entry for this key makes the loop
        // throw. Fabric skips such mods and reports a failed creation with its own unchecked
        // exception.
        for (var mod : mods.values())
            for (var name : mod.getAsJsonObject("entrypoints").getAsJsonArray(key))
                entrypoints.add(type.cast(Class.forName(name.getAsString(), true, loader)
                        .getDeclaredConstructor().newInstance()));
        return entrypoints;
    }
}
