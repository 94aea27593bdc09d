/*
 * Tests the radio client's /radio command and its server channel through the stub host. The saved
 * config is deleted before the client starts, so every run begins from its defaults. Before each
 * test the host joins a server that declares no channel, which re-registers the commands. radio()
 * then delivers the server's orders, ticks once so their queued handlers run, and returns the
 * first chat line that /radio prints.
 */
package hk.brarevik.lobbik.radio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RadioClientTest {
    private static final Path CONFIG = Path.of("config", "lobbik-radio.properties");
    private static final String REPOS = "[chat] Lobbik Radio is on: it plays";
    private static final List<String> ecran = new CopyOnWriteArrayList<>();
    private static final Minecraft MC = Minecraft.getInstance();

    @BeforeAll
    static void demarrer() throws Exception {
        // Removes a saved state, such as the active=false that offEtOn writes, so it cannot carry
        // into this run.
        Files.deleteIfExists(CONFIG);
        Minecraft.screen = ecran::add;
        new RadioClient().onInitializeClient();
    }

    @BeforeEach
    void rejoindre() {
        ecran.clear();
        // A server with no declared channels, so canSend is false for every payload type.
        MC.join(Set.of());
    }

    /** The server's orders, a client tick, then /radio: what the chat says. */
    private static String radio(String... ordres) {
        for (var ordre : ordres)
            ClientPlayNetworking.receive(RadioCanal.TYPE.id(), ordre.getBytes(StandardCharsets.UTF_8));
        MC.tick();
        ecran.clear();
        MC.command("radio");
        // Throws if /radio printed nothing.
        return ecran.get(0);
    }

    @Test
    void demarrageEtJoin() {
        // Starting the client and joining a server without the radio channel print nothing.
        assertEquals(List.of(), ecran);
        assertTrue(radio().startsWith(REPOS));
        ecran.clear();
        MC.join(Set.of(RadioCanal.TYPE.id()));
        // Only a join that declares lobbik:radio makes the client send its version.
        assertEquals(List.of("[server] lobbik:radio version\\t1.0.0"), ecran);
    }

    @Test
    void ordres() {
        assertTrue(radio("play\tlounge").contains("Galaxie Lounge. Volume"));
        var nom = "L".repeat(40);
        // A name of 40 L's followed by "coupé" is shown as the 40 L's alone, cut at 40 characters.
        assertTrue(radio("play\tessai\thttps://stations.rkb.live/essai\t" + nom + "coupé").contains(nom + ". Volume"));
        // None of these three orders changes the station that is playing.
        assertTrue(radio("play\tautre\thttps://example.com/flux\tAutre", "play\tinconnue", "bruit").contains(nom + ". Volume"));
        assertTrue(radio("stop").startsWith(REPOS));
    }

    @Test
    void offEtOn() throws Exception {
        radio("play\tvintage");
        MC.command("radio off");
        assertEquals("[chat] Lobbik Radio: off. /radio on to bring it back.", ecran.get(1));
        assertTrue(Files.readString(CONFIG).contains("active=false"));
        assertTrue(radio().startsWith("[chat] Lobbik Radio is off."));
        MC.command("radio on");
        // Turning the radio back on brings back the station that was playing before.
        assertTrue(ecran.get(1).contains("Galaxie Vintage. Volume"));
    }

    @Test
    void deconnexion() {
        radio("play\ttek");
        // Disconnecting stops the station.
        MC.disconnect();
        assertTrue(radio().startsWith(REPOS));
    }

    @Test
    void tic() {
        // Each tick copies the RECORDS slider into Lecteur.volume. The slider is set back to 1
        // afterwards so it does not affect the other tests.
        MC.options.setVolume(SoundSource.RECORDS, 0.25f);
        MC.tick();
        assertEquals(0.25f, Lecteur.volume);
        MC.options.setVolume(SoundSource.RECORDS, 1f);
        MC.tick();
    }
}
