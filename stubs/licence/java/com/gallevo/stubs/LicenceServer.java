/*
 * A single HttpsServer is held in a static field: start builds it once from the bundled keystore,
 * and stop shuts it down at once and clears the field so start can build another.
 */
package com.gallevo.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A stand-in for the vendor's licence server (the SDK key check behind authenticate_sdk) that
 * always refuses: every request gets 401 and nothing else, so no key is ever accepted. It serves
 * HTTPS on 127.0.0.1:443; tests map the vendor host there with -Djdk.net.hosts.file and trust its
 * self-signed certificate, the test resource licence-standin.p12, made once with
 *   keytool -genkeypair -alias licence -keyalg RSA -keysize 2048 -validity 36500
 *     -dname "CN=api.sdk-vendor.example" -ext "SAN=dns:api.sdk-vendor.example,ip:127.0.0.1"
 *     -storetype PKCS12 -keystore src/test/resources/licence-standin.p12 -storepass standin
 */
public final class LicenceServer {
  private static HttpsServer server;

  /** Starts the server; calls before stop() find it running. */
  public static synchronized void start() throws Exception {
    if (server != null) {
      return;
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore(), "standin".toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", exchange -> {
      exchange.sendResponseHeaders(401, -1);
      exchange.close();
    });
    server.start();
  }

  public static synchronized void stop() {
    if (server != null) {
      server.stop(0);
      server = null;
    }
  }

  /** The key and certificate the server presents. */
  public static KeyStore keyStore() throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = LicenceServer.class.getResourceAsStream("/licence-standin.p12")) {
      store.load(in, "standin".toCharArray());
    }
    return store;
  }
}
