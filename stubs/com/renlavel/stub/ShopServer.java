// Stand-in for the shop's web server at the AppConfig hosts (see the class comment).
package com.renlavel.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the shop's web server at the AppConfig hosts: serves the files under stubs/shop (the menu links,
 * update_info.xml, files to download) over https on 443 and http on 80. The run maps the hosts to this machine
 * (-Djdk.net.hosts.file) and trusts the key store named by javax.net.ssl.trustStore, which also holds the server's key.
 */
public class ShopServer implements HttpHandler {

    public static final List<String> requests = new CopyOnWriteArrayList<String>();
    private static boolean started;

    private final File root;

    private ShopServer(File root) {
        this.root = root;
    }

    /** Binds once per JVM; a port already bound by an earlier start is left to it. */
    public static synchronized void start() throws Exception {
        if (started) return;
        started = true;
        ShopServer handler = new ShopServer(new File(System.getProperty("shop.root", "stubs/shop")));
        try {
            HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/", handler);
            https.start();
            HttpServer http = HttpServer.create(new InetSocketAddress(80), 0);
            http.createContext("/", handler);
            http.start();
        } catch (BindException e) {
            System.out.println("shop server: " + e.getMessage() + ", using the one already running");
        }
    }

    /** TLS with the key kept in the trust store's file. */
    public static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore store = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType", "JKS"));
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        File file = new File(root, path);
        boolean found = file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
        byte[] body = found ? Files.readAllBytes(file.toPath()) : "not found".getBytes("UTF-8");
        exchange.sendResponseHeaders(found ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
