package hk.brarevik.lobbik.radio;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lit un flux radio (Shoutcast/Icecast) sur un fil d'execution dedie : HTTP, retrait
 * des metadonnees ICY (le titre en cours), decodage MP3, puis lecture du PCM sur une
 * ligne audio.
 *
 * Le volume suit celui du curseur Jukebox/Note Blocks, et chaque station a un FONDU
 * d'ENTREE (on arrive en douceur) et un FONDU DE SORTIE quand une autre station la
 * remplace ; a la fin de ce fondu, la station s'arrete seule.
 */
final class Lecteur implements Runnable {
    /** Sortie audio PCM 16 bits stereo ; JavaSound par defaut. */
    interface Sortie {
        void ouvrir(int freq) throws Exception;

        void ecrire(byte[] data, int len);

        void fermer(boolean attendre);
    }

    static final class JavaSound implements Sortie {
        private SourceDataLine ligne;

        @Override
        public void ouvrir(int freq) throws Exception {
            var format = new AudioFormat(freq, 16, 2, true, false);
            ligne = AudioSystem.getSourceDataLine(format);
            // The buffer holds about three quarters of a second: frames times 4 bytes per 16-bit
            // stereo frame. At 44100 Hz that is 33075 frames, or 132300 bytes.
            ligne.open(format, (int) (freq * 0.75) * 4); // ~3/4 s de tampon
            ligne.start();
        }

        @Override
        public void ecrire(byte[] data, int len) {
            ligne.write(data, 0, len);
        }

        @Override
        public void fermer(boolean attendre) {
            if (ligne == null)
                return;
            try {
                if (attendre)
                    ligne.drain();
                else
                    ligne.flush();
            } catch (Exception ignore) {
            }
            ligne.close();
            ligne = null;
        }
    }

    /** Fournit la sortie audio ouverte par le fil de lecture. */
    Supplier<Sortie> fabrique = JavaSound::new;

    static final Logger LOG = LoggerFactory.getLogger("lobbikradio");

    /** Multiplicateur de volume du Jukebox/Note Blocks (0–1), mis a jour par le client. */
    static volatile float volume = 1f;

    final String station, nom, url;
    private final Thread fil;
    private volatile boolean fin;  // arret immediat : la ligne est fermee sans attendre
    private volatile boolean sortie; // arret en douceur : fondu de sortie, puis arret
    private volatile float cible = 1f; // gain de session ciblé : 0 en sortie, sinon 1
    private volatile float pasParSeconde; // derive de la duree de fondu choisie par l'appelant
    private float fondu = 0f; // gain de session courant : monte au demarrage, tombe en 0 en sortie
    private volatile String titre; // titre ICY en cours ; null jusqu'aux premieres metadonnees
    private volatile String titreAnnonce; // dernier titre annonce (detection de changement)
    private volatile HttpURLConnection connexion;

    /**
     * @param fonduEntree duree du fondu d'entree depuis le silence, en secondes (minimum 0,05 s).
     */
    Lecteur(String station, String nom, String url, float fonduEntree) {
        this.station = station;
        this.nom = nom;
        this.url = url;
        // The 0.05 s floor caps the step at 20 per second and avoids dividing by zero.
        this.pasParSeconde = 1f / Math.max(0.05f, fonduEntree);
        fil = new Thread(this, "lobbik-radio-" + station);
        // As a daemon thread, it does not keep the JVM alive on exit.
        fil.setDaemon(true);
        fil.setPriority(Thread.NORM_PRIORITY - 1);
    }

    void demarrer() {
        fil.start();
    }

    /** Commence un FONDU DE SORTIE sur cette duree ; la station s'arrete quand le son atteint zero. */
    void sortir(float secondesFondu) {
        sortie = true;
        cible = 0f;
        pasParSeconde = 1f / Math.max(0.05f, secondesFondu);
    }

    boolean fini() {
        return !fil.isAlive();
    }

    /** Dernier titre ICY vu, ou null. */
    String titre() {
        return titre;
    }

    /** Titre a annoncer (si present et different du precedent annonce), sinon null ; le marque comme annonce. */
    String titreNouveau() {
        var t = titre;
        if (t == null || t.equals(titreAnnonce) || sortie) // pas d'annonce pendant la sortie
            return null;
        titreAnnonce = t;
        return t;
    }

    private void arreter() {
        fin = true;
        var c = connexion;
        if (c != null)
            c.disconnect(); // debloque la lecture bloquee ; le fil sort et ferme la ligne
    }

    @Override
    public void run() {
        // The retry delay doubles after each failed session: 2, 4, 8, 16, then capped at 30 s.
        long attente = 2000;
        while (!fin && !sortie) {
            try {
                jouer();
                attente = 2000; // session terminee : le delai de reprise repart de zero
            } catch (Throwable e) {
                if (fin || sortie)
                    break; // arret voulu (deconnexion ou sortie) — silence
                LOG.warn("Lobbik Radio ({}): {} — retrying in {} s", nom, e.toString(), attente / 1000);
                try {
                    // An interrupt during the wait ends the thread for good.
                    Thread.sleep(attente);
                } catch (InterruptedException ie) {
                    break;
                }
                attente = Math.min(attente * 2, 30000);
            }
        }
    }

    /** Une session de lecture de flux ; remonte toute exception au sommet pour nouvelle tentative. */
    private void jouer() throws Exception {
        var conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
        connexion = conn;
        conn.setInstanceFollowRedirects(true);
        conn.setConnectTimeout(10_000);
        conn.setReadTimeout(15_000); // source morte ; reconnexion automatique
        conn.setRequestProperty("User-Agent", "LobbikRadio/1.0 (Minecraft; +https://radio-hub.example)");
        conn.setRequestProperty("Icy-MetaData", "1");
        Sortie ligne = null;
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + conn.getResponseCode());
            var metaint = 0;
            try {
                // A missing or non-numeric header leaves metaint at 0, and Icy then passes every
                // byte straight through.
                metaint = Integer.parseInt(Objects.requireNonNullElse(conn.getHeaderField("icy-metaint"), "0").trim());
            } catch (NumberFormatException ignore) {
            }
            LOG.info("Lobbik Radio: {} ({})", nom, conn.getURL().getHost());
            try (InputStream in = new Icy(new BufferedInputStream(conn.getInputStream(), 65536),
                    metaint, t -> titre = t)) {
                var bitstream = new Bitstream(in);
                var decodeur = new Decoder();
                // This buffer only ever grows, and it is reused across frames.
                var octets = new byte[0];
                var freqSortie = 0;
                while (!fin) {
                    Header entete = bitstream.readFrame();
                    if (entete == null)
                        throw new EOFException("end of stream");
                    SampleBuffer s;
                    try {
                        s = (SampleBuffer) decodeur.decodeFrame(entete, bitstream);
                    } finally {
                        // The frame is closed even when decoding throws, so the next readFrame
                        // starts on a fresh frame.
                        bitstream.closeFrame();
                    }
                    var canaux = Math.max(1, decodeur.getOutputChannels());
                    var freq = decodeur.getOutputFrequency();
                    // A change in sample rate needs a new line. The old line is drained first so
                    // that queued audio still plays.
                    if (ligne == null || freq != freqSortie) {
                        if (ligne != null)
                            ligne.fermer(true);
                        ligne = fabrique.get();
                        ligne.ouvrir(freq);
                        freqSortie = freq;
                    }
                    var brut = s.getBuffer();
                    // The decoder's buffer length counts samples across all channels, so dividing
                    // by the channel count gives frames. For example, 2304 stereo samples give
                    // 1152 frames and 4608 output bytes.
                    var trames = s.getBufferLength() / canaux;
                    if (octets.length < trames * 4)
                        octets = new byte[trames * 4];
                    // g0 is the gain at the start of this buffer and g1 the gain at its end. The
                    // fade moves by pasParSeconde times the buffer's duration. With a 1.5 s fade
                    // and 1152 frames at 44100 Hz, that is 0.667 × 0.0261, about 0.017 per buffer.
                    var g0 = volume * fondu;                  // curseur Jukebox/Note Blocks × fondu
                    var dt = (float) trames / freq;           // duree de la trame, en secondes
                    if (fondu < cible)
                        fondu = Math.min(cible, fondu + pasParSeconde * dt);
                    else if (fondu > cible)
                        fondu = Math.max(cible, fondu - pasParSeconde * dt);
                    var g1 = volume * fondu;
                    for (var i = 0; i < trames; i++) {
                        // Going linearly from g0 to g1 across the buffer avoids a step in gain at
                        // buffer boundaries, which would be heard as a click.
                        var g = g0 + (g1 - g0) * i / trames; // rampe lineaire intra-mémoire tampon ; anti-claquement
                        int gg = brut[i * canaux];
                        // The output is always stereo, so a mono sample is copied to both
                        // channels.
                        int dd = canaux > 1 ? brut[i * canaux + 1] : gg;
                        // Volume and fade both stay within 0–1, so scaling a 16-bit sample keeps
                        // it in 16-bit range.
                        gg = Math.round(gg * g);
                        dd = Math.round(dd * g);
                        // Samples are written low byte first, which matches the little-endian
                        // format opened in JavaSound.
                        octets[i * 4] = (byte) gg;
                        octets[i * 4 + 1] = (byte) (gg >> 8);
                        octets[i * 4 + 2] = (byte) dd;
                        octets[i * 4 + 3] = (byte) (dd >> 8);
                    }
                    ligne.ecrire(octets, trames * 4);
                    // The buffer just written was at zero gain, so stopping here cuts nothing
                    // audible.
                    if (sortie && fondu <= 0f)
                        break; // fondu de sortie termine, le son est deja nul
                }
                // Setting fin ends the retry loop in run, and the finally block then closes the
                // line with a flush instead of a drain.
                arreter();
            }
        } finally {
            if (ligne != null)
                ligne.fermer(!fin); // vide la ligne, sauf en arret immediat
            conn.disconnect();
            connexion = null;
        }
    }

    /**
     * Filtre InputStream qui dépouille les metadonnees ICY : tous les metaint octets
     * de flux, un octet de longueur et {@code StreamTitle='...'} en bloc de 16*longueur.
     * Realimente le décodeur uniquement avec du MP3 véritable.
     */
    static final class Icy extends FilterInputStream {
        private final int metaint;
        private int reste;
        private final Consumer<String> titre;

        Icy(InputStream in, int metaint, Consumer<String> titre) {
            super(in);
            this.metaint = metaint;
            reste = metaint;
            this.titre = titre;
        }

        @Override
        public int read() throws IOException {
            var b = new byte[1];
            var n = read(b, 0, 1);
            // Single-byte reads go through the block read so that metadata is still stripped. A
            // read of 0 bytes is reported as end of stream.
            return n <= 0 ? -1 : b[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (metaint <= 0)
                return super.read(b, off, len);
            // A metadata block follows every metaint audio bytes. Reads are capped at reste, so
            // one call never returns bytes past that boundary.
            if (reste == 0) {
                meta();
                reste = metaint;
            }
            var n = super.read(b, off, Math.min(len, reste));
            if (n > 0)
                reste -= n;
            return n;
        }

        private void meta() throws IOException {
            var l = in.read();
            if (l < 0)
                throw new EOFException();
            // The length byte counts 16-byte units, so 2 means 32 bytes. A 0 means there is no
            // metadata this time.
            l *= 16;
            if (l == 0)
                return;
            var m = in.readNBytes(l);
            if (m.length < l)
                throw new EOFException();
            var s = new String(m, StandardCharsets.UTF_8);
            var i = s.indexOf("StreamTitle='");
            if (i >= 0) {
                // 13 is the length of the StreamTitle=' prefix. With no closing quote, the rest of
                // the block is taken.
                var j = s.indexOf("';", i + 13);
                var t = (j > i ? s.substring(i + 13, j) : s.substring(i + 13)).trim();
                if (!t.isEmpty())
                    titre.accept(t.length() > 120 ? t.substring(0, 120) : t);
            }
        }

        @Override
        public long skip(long n) throws IOException {
            long k = 0;
            var b = new byte[4096];
            while (k < n) {
                // Skipping goes through read so that the metaint counter stays in step.
                var r = read(b, 0, (int) Math.min(b.length, n - k));
                if (r < 0)
                    break;
                k += r;
            }
            return k;
        }

        @Override
        public int available() throws IOException {
            // This is capped at reste so a caller never counts bytes across a metadata boundary.
            return metaint <= 0 ? super.available() : Math.min(super.available(), reste);
        }

        @Override
        public boolean markSupported() {
            // A reset would replay bytes that the metaint counter has already counted.
            return false;
        }
    }
}
