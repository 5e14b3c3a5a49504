/*
 * Stand-in for the game's accounts web service, which signs players in with their web accounts.
 * It serves the OAuth redirect page over HTTPS on this machine (127.0.0.1:443): the account JSON
 * {"id", "alias", "token"} made from the redirect's query. The JVM's settings resolve the service's
 * host name to this machine and trust the certificate that the build makes with keytool
 * (-Djdk.net.hosts.file, -Djavax.net.ssl.trustStore; -Daccounts.keystore, -Daccounts.password).
 */
package com.dorririx.sky.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AccountsWebService
{
    private static HttpsServer s_server;

    private AccountsWebService()
    {
    }

    /** Starts the service once for this process. */
    public static synchronized void start() throws IOException, GeneralSecurityException
    {
        if (s_server != null)
        {
            return;
        }
        char[] password = System.getProperty("accounts.password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("accounts.keystore")))
        {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/account/auth/oauth_redirect", AccountsWebService::redirect);
        server.start();
        s_server = server;
    }

    /** The signed-in account: the query's id, alias and token. */
    private static void redirect(HttpExchange exchange) throws IOException
    {
        JSONObject account = new JSONObject();
        String query = exchange.getRequestURI().getRawQuery();
        try
        {
            for (String pair : (query == null ? "" : query).split("&"))
            {
                int eq = pair.indexOf('=');
                if (eq > 0)
                {
                    String name = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8);
                    if (name.equals("id") || name.equals("alias") || name.equals("token"))
                    {
                        account.put(name, URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                    }
                }
            }
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
        byte[] body = account.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}
