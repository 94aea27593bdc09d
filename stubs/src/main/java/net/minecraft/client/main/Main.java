// Stand-in for the game's start, Minecraft with Fabric Loader: loads the mod jars in mods/, calls
// their client entrypoints, joins a stand-in server that declares lobbik:auth and lobbik:radio,
// and runs the client loop at 20 ticks a second. The player's and the server's lines come from
// standard input (see README); the game folder is the working folder.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Set;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public final class Main {
    private static final Set<Identifier> CHANNELS = Set.of(Identifier.fromNamespaceAndPath("lobbik", "auth"),
            Identifier.fromNamespaceAndPath("lobbik", "radio"));

    public static void main(String[] args) throws Exception {
        var mc = Minecraft.getInstance();
        if (args.length > 1 && args[0].equals("--username"))
            mc.user = new Minecraft.User(args[1]);
        var jars = new ArrayList<URL>();
        try (var mods = Files.newDirectoryStream(Path.of("mods"), "*.jar")) {
            for (var jar : mods)
                jars.add(jar.toUri().toURL());
        }
        Thread.currentThread().setContextClassLoader(new URLClassLoader(jars.toArray(URL[]::new), Main.class.getClassLoader()));
        for (var mod : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class))
            mod.onInitializeClient();
        mc.join(CHANNELS);
        var input = new Thread(() -> {
            try (var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null;) {
                    var typed = line.trim();
                    mc.execute(() -> handle(mc, typed));
                }
            } catch (Exception e) {
                System.out.println(e);
            }
            mc.execute(() -> handle(mc, "quit"));
        }, "input");
        input.setDaemon(true);
        input.start();
        while (true) {
            mc.tick();
            Thread.sleep(50);
        }
    }

    private static void handle(Minecraft mc, String line) {
        try {
            if (line.startsWith("/"))
                mc.command(line.substring(1));
            else if (line.startsWith("volume "))
                mc.options.setVolume(SoundSource.RECORDS, Float.parseFloat(line.substring(7)));
            else if (line.equals("disconnect"))
                mc.disconnect();
            else if (line.equals("join"))
                mc.join(CHANNELS);
            else if (line.equals("quit")) {
                mc.disconnect();
                System.exit(0);
            } else if (!line.isEmpty()) {
                // <channel> <text>: a payload from the server, \t standing for a tab.
                var parts = line.split(" ", 2);
                var channel = parts[0].split(":", 2);
                ClientPlayNetworking.receive(Identifier.fromNamespaceAndPath(channel[0], channel[1]),
                        (parts.length > 1 ? parts[1] : "").replace("\\t", "\t").getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            System.out.println("Not understood: " + line + " (" + e + ")");
        }
    }
}
