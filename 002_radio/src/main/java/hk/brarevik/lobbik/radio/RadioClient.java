package hk.brarevik.lobbik.radio;

import com.mojang.brigadier.context.CommandContext;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;

import org.slf4j.Logger;

/**
 * Radio client side : holds the three stations and PLAYS what the server names. No packet
 * => nothing here is called => silence.
 *
 * The SOUND lives in {@link Lecteur} — one thread per station that plays and fades.
 * This class handles the server messages, the /radio command and the saved mute setting.
 */
public final class RadioClient implements ClientModInitializer {
    static final Logger LOG = Lecteur.LOG;

    /** Built-in stations: id -> {label, stream URL}. */
    static final Map<String, String[]> STATIONS = Map.of(
            "lounge", new String[] { "Galaxie Lounge", "https://play.radioking.io/galaxielounge" },
            "vintage", new String[] { "Galaxie Vintage", "https://play.radioking.io/galaxievintage" },
            "tek", new String[] { "Galaxie Tek", "https://play.radioking.io/galaxietek" });

    /**
     * Stream URLs accepted from the server (RadioKing and rkb.live hosts); checked here
     * because these URLs come from the wire.
     */
    private static final Pattern FLUX_PERMIS = Pattern
            .compile("^https://(play\\.radioking\\.io|listen\\.radioking\\.com|[a-z0-9-]+\\.rkb\\.live)/[A-Za-z0-9/_.-]{1,120}$");

    /** Stations announced by the server: id -> {label, stream URL}. */
    private static final Map<String, String[]> RECUES = new ConcurrentHashMap<>();

    /** Fade-in and fade-out duration, in seconds. */
    static final float FONDU = 1.5f;

    private static String demande;// required station (server), null = silence
    private static boolean coupe;// muted by the player (/radio off)

    private static Lecteur actuel;
    private static final List<Lecteur> sortants = new ArrayList<>();
    private static final Path CONFIG = FabricLoader.getInstance().getConfigDir().resolve("lobbik-radio.properties");

    @Override
    public void onInitializeClient() {
        // The channel is registered in both directions: the server sends orders, and the client
        // sends its version.
        PayloadTypeRegistry.clientboundPlay().register(RadioCanal.TYPE, RadioCanal.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(RadioCanal.TYPE, RadioCanal.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(RadioCanal.TYPE,
                (packet, context) -> recevoir(new String(packet.data(), StandardCharsets.UTF_8)));
        ClientPlayConnectionEvents.JOIN.register((handler, sender, mc) -> {
            // A new session starts silent until the server names a station.
            demande = null;
            appliquer();
            try {
                // The version is sent only when the server has declared the channel.
                if (ClientPlayNetworking.canSend(RadioCanal.TYPE))
                    ClientPlayNetworking.send(new RadioCanal(("version" + '\t'
                            + FabricLoader.getInstance().getModContainer("lobbikradio")
                                    .map(mod -> mod.getMetadata().getVersion().getFriendlyString()).orElse("?"))
                            .getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e) {
                LOG.warn("Lobbik Radio: version not sent ({})", e.toString());
            }
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, mc) -> {
            // Leaving the server: the current station fades out.
            demande = null;
            appliquer();
        });
        ClientTickEvents.END_CLIENT_TICK.register(RadioClient::tic);
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) -> {
            dispatcher.register(ClientCommands.literal("radio").executes(ctx -> etat(ctx))
                    .then(ClientCommands.literal("off").executes(ctx -> {
                        regler(true);
                        ctx.getSource().sendFeedback(Component.literal("Lobbik Radio: off. /radio on to bring it back."));
                        return 1;
                    }))
                    .then(ClientCommands.literal("on").executes(ctx -> {
                        regler(false);
                        return etat(ctx);
                    })));
        });
        try {
            // Only the text active=false mutes. A missing or unreadable file leaves the radio on.
            coupe = Files.isRegularFile(CONFIG) && Files.readString(CONFIG).contains("active=false");
        } catch (Exception ignored) {
        }
    }

    /** The server orders: "play \t STATION", "play \t STATION \t href \t label" (catalog dynamic) or "stop". */
    private static void recevoir(String message) {
        // Fields are split on tabs, and split drops trailing empty fields. An empty message still
        // yields one element.
        var morceaux = message.split("\t");
        if (morceaux[0].equals("stop"))
            demande = null;
        else if (morceaux[0].equals("play") && morceaux.length > 1) {
            // An announced station is kept only if its id and URL pass the checks.
            if (morceaux.length >= 4 && morceaux[1].matches("[a-z0-9_-]{1,24}")
                    && FLUX_PERMIS.matcher(morceaux[2]).matches())
                RECUES.put(morceaux[1],
                        new String[] { morceaux[3].length() > 40 ? morceaux[3].substring(0, 40) : morceaux[3],
                                morceaux[2] });
            // Ignoring unknown ids means demande only ever names a station that has an entry,
            // which the lookup in appliquer relies on.
            if (!STATIONS.containsKey(morceaux[1]) && !RECUES.containsKey(morceaux[1]))
                return;// unknown station: ignored
            demande = morceaux[1];
        } else
            return;
        appliquer();
    }

    /** Keeps ONE current station; crossfades when the wanted station changes. */
    private static void appliquer() {
        var voulu = coupe ? null : demande;// /radio off mutes without forgetting what the server asked
        // Asking again for the station already playing keeps it playing, with no restart and no
        // fade.
        if (actuel != null && actuel.station.equals(voulu))
            return;
        if (actuel != null) {
            actuel.sortir(FONDU);// fades out over the same duration as the fade-in
            // A fading player stays listed until its thread ends, so several can overlap during a
            // crossfade.
            sortants.add(actuel);
            actuel = null;
        }
        if (voulu != null) {
            // A station announced by the server takes precedence over a built-in station with the
            // same id.
            var s = RECUES.getOrDefault(voulu, STATIONS.get(voulu));
            actuel = new Lecteur(voulu, s[0], s[1], FONDU);
            actuel.demarrer();
        }
    }

    /** Client tick: follows the Jukebox/Note Blocks volume and drops the finished players. */
    private static void tic(Minecraft mc) {
        // The value is refreshed every tick, and the player threads read it through a volatile
        // field.
        Lecteur.volume = mc.options.getFinalSoundSourceVolume(SoundSource.RECORDS);
        sortants.removeIf(Lecteur::fini);
        // A new ICY title goes once on the now-playing overlay.
        var titre = actuel != null ? actuel.titreNouveau() : null;
        if (titre != null)
            mc.gui.setNowPlaying(Component.literal(titre));
    }

    /** «/radio on|off»: mutes or unmutes and saves the choice in the config file. */
    private static void regler(boolean off) {
        coupe = off;
        appliquer();
        try {
            // The whole file is rewritten, and only the active=false text is read back at startup.
            Files.writeString(CONFIG, "# Lobbik Radio\nactive=" + !off + "\n");
        } catch (Exception e) {
            LOG.warn("Lobbik Radio: settings not saved ({})", e.toString());
        }
    }

    private static int etat(CommandContext<FabricClientCommandSource> ctx) {
        String v;
        if (coupe)
            v = "Lobbik Radio is off. /radio on to bring it back.";
        else if (actuel == null)
            v = "Lobbik Radio is on: it plays on the Lobbik hub (Galaxie Lounge), in the nightclub (Galaxie Vintage) and in its VIP room (Galaxie Tek). /radio off to mute it.";
        else {
            var titre = actuel.titre();
            v = titre != null ? "Now playing: " + titre + " · " + actuel.nom
                    : "Lobbik Radio: " + actuel.nom;
            v += ". Volume: Jukebox/Note Blocks. /radio off to mute it.";
        }
        ctx.getSource().sendFeedback(Component.literal(v));
        return 1;
    }
}
