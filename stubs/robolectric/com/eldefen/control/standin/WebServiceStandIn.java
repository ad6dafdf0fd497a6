/*
 * Stand-in for the maker's web service, which can't be had here: an HTTPS server on this machine
 * (port 443 of 127.0.0.1; stubs/web/hosts points the service's host names here and
 * stubs/web/truststore.p12 lets Java trust its certificate, both set in pom.xml's surefire argLine).
 * app_mac_sn.php answers the serial that stubs/web/mac_sn.txt holds for the posted MAC, or nothing
 * for an unknown MAC; app_stat_insert.php and app_dev_setting.php keep what is posted to them.
 */
package com.eldefen.control.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebServiceStandIn {
    public final List<String> statistics = new CopyOnWriteArrayList<>();
    public final List<String> deviceSettings = new CopyOnWriteArrayList<>();
    private final HttpsServer server;

    public WebServiceStandIn() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/web/server.p12")) {
            keys.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "standin".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/app_mac_sn.php", exchange -> {
            String mac, serial = "";
            try {
                mac = new JSONObject(body(exchange)).getString("mac");
            } catch (JSONException e) {
                mac = "";
            }
            for (String line : Files.readAllLines(Paths.get("stubs/web/mac_sn.txt"))) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length == 2 && fields[0].equalsIgnoreCase(mac)) serial = fields[1];
            }
            answer(exchange, serial);
        });
        server.createContext("/app_stat_insert.php", exchange -> {
            statistics.add(body(exchange));
            answer(exchange, "OK");
        });
        server.createContext("/app_dev_setting.php", exchange -> {
            deviceSettings.add(body(exchange));
            answer(exchange, "OK");
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static String body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        for (int b; (b = in.read()) != -1; ) out.write(b);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
