// Stand-in for the Minecraft client: the client thread's queue, the player, the volume options,
// the now-playing overlay and the chat, and the game's side of joining a server, of commands and
// of the tick. What the player would see goes to the screen, a line each.
package net.minecraft.client;

import com.mojang.brigadier.CommandDispatcher;

import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public final class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    /** The screen: standard output, or a test's list. */
    public static volatile Consumer<String> screen = System.out::println;

    public final Options options = new Options();
    public final Gui gui = new Gui();
    public User user = new User("Player");
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final FabricClientCommandSource source = message -> screen.accept("[chat] " + message.getString());
    private CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public User getUser() {
        return user;
    }

    /** Joins a server that declares these channels: the commands are registered anew, then JOIN. */
    public void join(Set<Identifier> channels) {
        dispatcher = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.fire(callback -> callback.register(dispatcher, null));
        ClientPlayNetworking.channels = channels;
        ClientPlayConnectionEvents.JOIN.fire(listener -> listener.onPlayReady(null, null, this));
    }

    public void disconnect() {
        ClientPlayConnectionEvents.DISCONNECT.fire(listener -> listener.onPlayDisconnect(null, this));
        ClientPlayNetworking.channels = Set.of();
    }

    /** Runs a command typed without its slash. */
    public void command(String line) {
        try {
            dispatcher.execute(line, source);
        } catch (IllegalArgumentException e) {
            screen.accept("[chat] " + e.getMessage());
        }
    }

    /** One client tick: the queued work, then END_CLIENT_TICK. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null;)
            task.run();
        ClientTickEvents.END_CLIENT_TICK.fire(listener -> listener.onEndTick(this));
    }

    public record User(String getName) {
    }

    public static final class Options {
        private final Map<SoundSource, Float> volumes = new ConcurrentHashMap<>();

        /** That source's slider; the stand-in has no master slider. */
        public float getFinalSoundSourceVolume(SoundSource source) {
            return volumes.getOrDefault(source, 1f);
        }

        public void setVolume(SoundSource source, float volume) {
            volumes.put(source, volume);
        }
    }

    public static final class Gui {
        public void setNowPlaying(Component title) {
            screen.accept("[now playing] " + title.getString());
        }
    }
}
