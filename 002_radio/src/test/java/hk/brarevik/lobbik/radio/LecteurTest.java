/*
 * Tests the stream player in two ways. lecture serves an MP3 from a local HTTP server and adds ICY
 * title blocks when the request asks for them. It swaps the audio output for a recorder through
 * the fabrique field, then checks the fade-in, the title, the fade-out and the stop. It also
 * checks that an unreachable stream still stops. icy runs the metadata-stripping stream alone over
 * a fixed byte sequence.
 */
package hk.brarevik.lobbik.radio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class LecteurTest {
    /** A metadata block of that many 16-byte units, its length byte first. */
    private static byte[] bloc(String texte, int seizaines) {
        // For seizaines 2 this is 33 bytes: the byte 2, then the text, then zero padding. The text
        // must fit in 16 × seizaines bytes, or arraycopy throws.
        var bloc = new byte[1 + 16 * seizaines];
        bloc[0] = (byte) seizaines;
        var octets = texte.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(octets, 0, bloc, 1, octets.length);
        return bloc;
    }

    @Test
    void lecture() throws Exception {
        // Three plays of a 440 Hz tone, with the title after every 1000 bytes when asked for.
        var mp3 = Files.readAllBytes(Path.of("../../stubs/stations/Midi.mp3"));
        var flux = new ByteArrayOutputStream();
        // i % mp3.length is the offset within the file, so the three passes repeat it. Math.min
        // shortens the last chunk of a pass to what is left of the file.
        for (var i = 0; i < 3 * mp3.length; i += 1000) {
            flux.write(mp3, i % mp3.length, Math.min(1000, mp3.length - i % mp3.length));
            flux.write(bloc("StreamTitle='Essai';", 2));
        }
        var serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serveur.createContext("/", echange -> {
            // Only a request that sends Icy-MetaData: 1 gets the icy-metaint header, though the
            // body holds the title blocks either way.
            if ("1".equals(echange.getRequestHeaders().getFirst("Icy-MetaData")))
                echange.getResponseHeaders().add("icy-metaint", "1000");
            echange.sendResponseHeaders(200, flux.size());
            echange.getResponseBody().write(flux.toByteArray());
            echange.close();
        });
        serveur.start();
        // The peak of each buffer written, and the last sample written.
        var crêtes = new CopyOnWriteArrayList<Integer>();
        var dernier = new int[1];
        var lecteur = new Lecteur("essai", "Essai", "http://127.0.0.1:" + serveur.getAddress().getPort() + "/", RadioClient.FONDU);
        // Set before demarrer, so the player writes its decoded audio to this recorder instead of
        // a real output.
        lecteur.fabrique = () -> new Lecteur.Sortie() {
            public void ouvrir(int freq) {
            }

            public void ecrire(byte[] data, int len) {
                var crête = 0;
                for (var i = 0; i < len; i += 2)
                    crête = Math.max(crête, Math.abs((short) (data[i] & 0xff | data[i + 1] << 8)));
                crêtes.add(crête);
                // The sample that starts four bytes before the end of the buffer.
                dernier[0] = Math.abs((short) (data[len - 4] & 0xff | data[len - 3] << 8));
            }

            public void fermer(boolean attendre) {
            }
        };
        lecteur.demarrer();
        // Waits up to 5 s for 120 buffers.
        for (var i = 0; i < 500 && crêtes.size() < 120; i++)
            Thread.sleep(10);
        // The gain rises from silence over 1.5 s, about 62 buffers of 576 frames at 24 kHz.
        assertTrue(crêtes.get(3) < crêtes.get(20) && crêtes.get(20) < crêtes.get(40) && crêtes.get(40) < crêtes.get(100));
        // After the fade-in the tone peaks above 10000 of the 32767 maximum.
        assertTrue(crêtes.get(100) > 10000);
        assertEquals("Essai", lecteur.titreNouveau());
        // The title is reported once and then gives null until it changes.
        assertNull(lecteur.titreNouveau());
        lecteur.sortir(0.05f);
        for (var i = 0; i < 500 && !lecteur.fini(); i++)
            Thread.sleep(10);
        assertTrue(lecteur.fini());
        // The short 0.05 fade ends the output almost silent.
        assertTrue(dernier[0] < 50);
        serveur.stop(0);
        // A station that fades out while its stream can't be reached stops too.
        var injoignable = new Lecteur("essai", "Essai", "http://127.0.0.1:" + serveur.getAddress().getPort() + "/", RadioClient.FONDU);
        injoignable.demarrer();
        injoignable.sortir(RadioClient.FONDU);
        for (var i = 0; i < 500 && !injoignable.fini(); i++)
            Thread.sleep(10);
        assertTrue(injoignable.fini());
    }

    @Test
    void icy() throws Exception {
        // With an interval of 4, a length byte follows every 4 audio bytes. A 0 means no metadata,
        // and the final "mn" is shorter than the interval.
        var flux = new ByteArrayOutputStream();
        flux.write("abcd".getBytes(StandardCharsets.UTF_8));
        flux.write(bloc("StreamTitle='Un';", 2));
        flux.write("efgh".getBytes(StandardCharsets.UTF_8));
        flux.write(0);
        flux.write("ijkl".getBytes(StandardCharsets.UTF_8));
        flux.write(bloc("StreamTitle='Sans fin", 2));
        flux.write("mn".getBytes(StandardCharsets.UTF_8));
        var titres = new ArrayList<String>();
        try (var icy = new Lecteur.Icy(new ByteArrayInputStream(flux.toByteArray()), 4, titres::add)) {
            assertEquals("abcdefghijklmn", new String(icy.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Only the non-empty blocks give titles, in stream order, and a title with no closing
        // quote and semicolon is still reported.
        assertEquals(List.of("Un", "Sans fin"), titres);
    }
}
