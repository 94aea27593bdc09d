/*
 * Drives the auth client through the stub host, where each line a player or server would see lands
 * on the screen consumer. The setup captures that consumer in ecran, starts the client once, and
 * joins a server that declares the auth channel. Each test feeds server payloads through
 * ClientPlayNetworking.receive, which only queues the client's handler on the client thread's task
 * list. reponse then ticks until the first line appears: a reply the client sends is printed as
 * "[server] <channel> <text>", with its tabs shown as \t.
 */
package hk.brarevik.lobbik.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.net.httpserver.HttpServer;

import io.netty.buffer.Unpooled;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.Compagnon;

/** Port 47135 is fixed in the code: these tests run one after another. */
class AuthClientTest {
    private static final String DEFI = "AbCdEf0123456789";
    private static final List<String> ecran = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void demarrer() {
        // Sent payloads and chat lines go to this list instead of standard output, so the tests
        // can compare them.
        Minecraft.screen = ecran::add;
        new AuthClient().onInitializeClient();
        // Joining re-registers the commands, declares lobbik:auth alone as the server's channel,
        // and fires the JOIN listeners.
        Minecraft.getInstance().join(Set.of(AuthCanal.TYPE.id()));
    }

    /** Sends these payloads from the server and runs the client until the first reply, or 3 s. */
    private static String reponse(String... textes) throws InterruptedException {
        // Cleared first so that a late line from an earlier test is not taken as this test's
        // reply.
        ecran.clear();
        for (var texte : textes)
            ClientPlayNetworking.receive(AuthCanal.TYPE.id(), texte.getBytes(StandardCharsets.UTF_8));
        // Each tick runs the queued handlers, then the end-of-tick listeners, and a reply can show
        // up on a later tick, so the loop keeps ticking every 20 ms until a line arrives or the
        // deadline passes.
        for (var fin = System.nanoTime() + 3_000_000_000L; ecran.isEmpty() && System.nanoTime() < fin; Thread.sleep(20))
            Minecraft.getInstance().tick();
        return ecran.isEmpty() ? null : ecran.get(0);
    }

    @Test
    void demarrage() throws Exception {
        // "hello" draws no reply, so this call waits the full 3 s.
        assertNull(reponse("hello"));
        // Nothing listens on 47135.
        assertEquals("[server] lobbik:auth absent\\tcompagnon\\t1.0.0", reponse("defi\t" + DEFI));
    }

    @Test
    void defiRepondu() throws Exception {
        var compagnon = Compagnon.demarrer();
        try {
            // A third field after the challenge still gets a reply, with the Compagnon token for
            // the stub's user "Player" and this challenge.
            assertEquals("[server] lobbik:auth jeton\\t" + Compagnon.jeton("Player", DEFI) + "\\t1.0.0",
                    reponse("defi\t" + DEFI + "\textra"));
        } finally {
            compagnon.stop(0);
        }
    }

    @Test
    void raisons() throws Exception {
        // A one-element array, so the handler lambda can read the status that the loop sets for
        // each case.
        var statut = new int[1];
        var serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", 47135), 0);
        serveur.createContext("/", echange -> {
            echange.sendResponseHeaders(statut[0], 2);
            echange.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
            echange.close();
        });
        serveur.start();
        try {
            // 401 and 403 answer "lien", while 500, and even 200 with a "{}" body, answer "refus".
            // Map.of gives no iteration order, but every case here stands on its own.
            for (var cas : Map.of(401, "lien", 403, "lien", 500, "refus", 200, "refus").entrySet()) {
                statut[0] = cas.getKey();
                assertEquals("[server] lobbik:auth absent\\t" + cas.getValue() + "\\t1.0.0", reponse("defi\t" + DEFI));
            }
        } finally {
            serveur.stop(0);
        }
    }

    @Test
    void defisMalFormes() throws Exception {
        // Three malformed payloads: the wrong verb, a 15-character challenge, and one with a '-'
        // in place of a digit. None draws a reply, so the call waits 3 s.
        assertNull(reponse("jeton\t" + DEFI, "defi\t" + DEFI.substring(1), "defi\tAbCdEf01234567-9"));
    }

    @Test
    void codec() {
        // 5000 zero bytes: decoding keeps 4096 of them and consumes the rest, so nothing is left
        // to read.
        var buf = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(new byte[5000]));
        assertEquals(4096, AuthCanal.CODEC.decode(buf).data().length);
        assertEquals(0, buf.readableBytes());
    }
}
