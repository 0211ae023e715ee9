/*
 * Stand-in for the update server at downloads.example, which can't be had here. It serves a given
 * APK file at /update.apk over HTTPS with its length, under its own self-signed certificate for
 * downloads.example (downloads.example.p12 beside this file); a missing file is answered 404.
 */
package downloads;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class UpdateServer implements AutoCloseable {
    static final char[] PASSWORD = "update-stub".toCharArray();
    final HttpsServer server;

    /** The certificate's context: the server presents it, and a client that uses it trusts it. */
    public static SSLContext context() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/downloads/downloads.example.p12")) { store.load(in, PASSWORD); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    /** Serves apk on 127.0.0.1 at the given port (443 for https://downloads.example/). */
    public UpdateServer(File apk, int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context()));
        server.createContext("/update.apk", exchange -> {
            try {
                if (!apk.isFile()) { exchange.sendResponseHeaders(404, -1); return; }
                exchange.sendResponseHeaders(200, apk.length());
                try (OutputStream out = exchange.getResponseBody()) { Files.copy(apk.toPath(), out); }
            } finally { exchange.close(); }
        });
        server.start();
    }

    @Override public void close() { server.stop(0); }
}
