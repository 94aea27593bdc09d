package hk.brarevik.lobbik.auth;

import java.net.ConnectException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.client.Minecraft;

/**
 * Le côté client de la chaîne.
 *
 * <p>Reçoit le défi du serveur, demande un jeton à la mod compagnon sur
 * 127.0.0.1, et renvoie le jeton ou « absent » avec une raison.
 */
public final class AuthClient implements ClientModInitializer {

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(3))
            .build();
    private static final Pattern JETON = Pattern.compile("\"jeton\"\\s*:\\s*\"([A-Za-z0-9_\\-.]{20,2000})\"");
    /** Un défi, c'est alphanumérique et court. Au-delà ou autrement, on ne transmet pas. */
    private static final Pattern DEFI = Pattern.compile("[A-Za-z0-9]{16,64}");

    private static String version = "?";

    @Override
    public void onInitializeClient() {
        version = FabricLoader.getInstance().getModContainer("lobbik-auth")
                .map(ModContainer::getMetadata)
                .map(m -> m.getVersion().getFriendlyString())
                .orElse("?");

        PayloadTypeRegistry.clientboundPlay().register(AuthCanal.TYPE, AuthCanal.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(AuthCanal.TYPE, AuthCanal.CODEC);

        // La demande HTTP se fait sur un thread à part ; l'envoi de la réponse
        // revient sur le thread client.
        ClientPlayNetworking.registerGlobalReceiver(AuthCanal.TYPE, (canal, contexte) -> {
            String[] morceaux = canal.texte().split("\t");
            // The challenge is placed in the URL without encoding, so only 16 to 64 alphanumerics
            // get through. Extra tab-separated fields are ignored.
            if (morceaux.length < 2 || !"defi".equals(morceaux[0]) || !DEFI.matcher(morceaux[1]).matches()) {
                return; // message inattendu : on ne répond pas
            }
            String defi = morceaux[1];
            String nom = contexte.client().getUser().getName();
            // The request can block for about 3 s to connect plus up to 12 s for the response, so
            // it stays off the network thread.
            Thread worker = new Thread(() -> {
                String reponse = demander(nom, defi);
                Minecraft.getInstance().execute(() -> {
                    // The connection may have closed while the request was running.
                    if (ClientPlayNetworking.canSend(AuthCanal.TYPE)) {
                        // Sends "jeton\t<token>\t<version>" or "absent\t<reason>\t<version>".
                        // Token characters exclude tabs, so the fields stay separable.
                        ClientPlayNetworking.send(AuthCanal.de(reponse + "\t" + version));
                    }
                });
            }, "lobbik-auth");
            // A pending request must not keep the JVM alive on exit.
            worker.setDaemon(true);
            worker.start();
        });
    }

    /** « jeton\t&lt;jeton&gt; », ou « absent\t&lt;raison&gt; » pour le serveur. */
    private static String demander(String nom, String defi) {
        try {
            HttpRequest requete = HttpRequest.newBuilder(URI.create("http://127.0.0.1:47135/lobbik/jeton?nom="
                            + URLEncoder.encode(nom, StandardCharsets.UTF_8) + "&defi=" + defi))
                    .timeout(Duration.ofSeconds(12))
                    .header("User-Agent", "lobbik-auth/" + version)
                    .GET()
                    .build();
            HttpResponse<String> reponse = HTTP.send(requete, HttpResponse.BodyHandlers.ofString());
            Matcher matcher = JETON.matcher(reponse.body());
            // find() takes the first match anywhere in the body. Without status 200 and a 20–2000
            // character token, the answer is absent.
            if (reponse.statusCode() == 200 && matcher.find()) {
                return "jeton\t" + matcher.group(1);
            }
            // 401 and 403 give "lien". Any other status gives "refus".
            return "absent\t" + (reponse.statusCode() == 401 || reponse.statusCode() == 403 ? "lien" : "refus");
        } catch (ConnectException e) {
            // Pas de mod compagnon en face.
            return "absent\tcompagnon";
        } catch (Exception e) {
            return "absent\terreur";
        }
    }
}
