// Stand-in for the companion mod, a sign-in service on 127.0.0.1:47135: it signs no one in, and
// hands out a token made from the name and the challenge (URL-safe Base64 of their SHA-256).
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;

public final class Compagnon {
    public static void main(String[] args) throws IOException {
        demarrer();
        System.out.println("Companion stand-in on 127.0.0.1:47135");
    }

    /** GET /lobbik/jeton?nom=..&defi=.. gives 200 and {"jeton":"..."}, or 400 when one is missing. */
    public static HttpServer demarrer() throws IOException {
        var serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", 47135), 0);
        serveur.createContext("/lobbik/jeton", echange -> {
            var params = new HashMap<String, String>();
            var requete = echange.getRequestURI().getRawQuery();
            for (var param : (requete == null ? "" : requete).split("&"))
                if (param.contains("="))
                    params.put(param.substring(0, param.indexOf('=')),
                            URLDecoder.decode(param.substring(param.indexOf('=') + 1), StandardCharsets.UTF_8));
            var nom = params.get("nom");
            var defi = params.get("defi");
            var corps = (nom == null || defi == null ? "" : "{\"jeton\":\"" + jeton(nom, defi) + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            System.out.println("Companion: nom=" + nom + " defi=" + defi + (corps.length > 0 ? ": token" : ": 400"));
            echange.sendResponseHeaders(corps.length > 0 ? 200 : 400, corps.length > 0 ? corps.length : -1);
            echange.getResponseBody().write(corps);
            echange.close();
        });
        serveur.start();
        return serveur;
    }

    public static String jeton(String nom, String defi) {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest((nom + "\n" + defi).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
