/*
 * Stand-in for the ad SDK's servers, on this machine: the analytics beacon
 * (https://sdk01|sdk02.analytics.example:8890/beacon, form POSTs over HTTPS) and the hosts the SDK
 * downloads its keystores and server list from over HTTPS (s.adsdk-files.example,
 * analytics.adhost.example, the ad hosts' servers.json, check.txt and ads_keystore.bks), with a
 * certificate for localhost that the device trusts as it would the real hosts'. A plain server:
 * it keeps every hit it receives so a run can read what arrived, answers a hit with 204 No
 * Content, and answers 404 for assets it does not hold.
 */
package com.elrorio.adsdk.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * On the first start() it makes a self-signed RSA certificate for localhost. It saves that
 * certificate in a BKS truststore, which is served as both sdk.bks and ads_keystore.bks, and signs
 * two loopback HTTPS servers with its key: one serves files under "/" and one takes "/beacon".
 * Both listen on ports the system picks, so every start() call rewrites the adsdk.* system
 * properties to the current ports. It also installs a default HttpsURLConnection socket factory
 * whose trust store holds only that certificate. A beacon body is decoded in the charset named by
 * its Content-Type, or in UTF-8 when none is named. Pairs with no '=' or an empty key are dropped,
 * and the rest are appended under the instance lock, which wakes callers of awaitHit. hits()
 * returns a copy, and hit(event) searches newest first.
 */
public final class AnalyticsServer {

    /** The password HttpsClient opens sdk.bks with. */
    private static final char[] PASSWORD = "BKS_PASSWORD".toCharArray();
    private static final Pattern CHARSET = Pattern.compile("charset=([^;\\s]+)");

    private static AnalyticsServer instance;

    private final HttpsServer files;
    private final SSLSocketFactory deviceTrust;
    private final HttpsServer beacon;
    private final byte[] keystore;
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    /** Starts the server once per JVM and points the SDK's host settings at it. */
    public static synchronized AnalyticsServer start() {
        if (instance == null) {
            try {
                instance = new AnalyticsServer();
            } catch (Exception e) {
                throw new IllegalStateException("analytics stand-in did not start", e);
            }
        }
        instance.pointSdkHere();
        return instance;
    }

    private AnalyticsServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=localhost");
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 86400000L), new Date(now + 3650L * 86400000L), name, pair.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.dNSName, "localhost")));
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));

        // What the SDK downloads as sdk.bks: a BKS truststore holding this certificate.
        KeyStore trust = KeyStore.getInstance("BKS", new BouncyCastleProvider());
        trust.load(null, PASSWORD);
        trust.setCertificateEntry("analytics", cert);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        trust.store(bytes, PASSWORD);
        keystore = bytes.toByteArray();

        KeyStore own = KeyStore.getInstance("PKCS12");
        own.load(null, PASSWORD);
        own.setKeyEntry("analytics", pair.getPrivate(), PASSWORD, new Certificate[]{cert});
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(own, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        TrustManagerFactory trusted = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trusted.init(trust);
        SSLContext device = SSLContext.getInstance("TLS");
        device.init(null, trusted.getTrustManagers(), null);
        deviceTrust = device.getSocketFactory();

        files = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        files.setHttpsConfigurator(new HttpsConfigurator(ssl));
        files.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveFile(exchange);
            }
        });
        beacon = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        beacon.setHttpsConfigurator(new HttpsConfigurator(ssl));
        beacon.createContext("/beacon", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                takeHit(exchange);
            }
        });
        files.start();
        beacon.start();
    }

    private void pointSdkHere() {
        String host = "localhost:" + files.getAddress().getPort();
        String beaconUrl = "https://localhost:" + beacon.getAddress().getPort() + "/beacon";
        System.setProperty("adsdk.analytics.url", beaconUrl);
        System.setProperty("adsdk.analytics.game.url", beaconUrl);
        HttpsURLConnection.setDefaultSSLSocketFactory(deviceTrust);
        System.setProperty("adsdk.files.url", "https://" + host + "/");
        System.setProperty("adsdk.cert.url", "https://" + host + "/");
        System.setProperty("adsdk.ad.host", host);
        System.setProperty("adsdk.ad.devhost", host);
        System.setProperty("adsdk.serverlist.url", "https://" + host + "/servers.json");
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String file = path.substring(path.lastIndexOf('/') + 1);
        byte[] body = null;
        if (file.equals("sdk.bks") || file.equals("ads_keystore.bks")) {
            body = keystore;
        } else if (file.equals("servers.json")) {
            body = ("{\"servers\":[\"localhost:" + files.getAddress().getPort() + "\"]}")
                    .getBytes(StandardCharsets.UTF_8);
        } else if (file.equals("check.txt")) {
            body = "ok".getBytes(StandardCharsets.UTF_8);
        }
        respond(exchange, body == null ? 404 : 200, body == null ? new byte[0] : body);
    }

    /** Keeps the POSTed form fields, each value decoded once. */
    private void takeHit(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher charset = CHARSET.matcher(type == null ? "" : type);
        String encoding = charset.find() ? charset.group(1) : "UTF-8";
        String form = new String(readAll(exchange.getRequestBody()), encoding);
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), encoding),
                        URLDecoder.decode(pair.substring(eq + 1), encoding));
            }
        }
        synchronized (this) {
            hits.add(fields);
            notifyAll();
        }
        System.out.println("AnalyticsServer: hit " + fields);
        respond(exchange, 204, new byte[0]);
    }

    /** Every hit received so far, oldest first. */
    public synchronized List<Map<String, String>> hits() {
        return new ArrayList<Map<String, String>>(hits);
    }

    /** The latest hit whose "event" field is event, or null. */
    public synchronized Map<String, String> hit(String event) {
        for (int i = hits.size() - 1; i >= 0; i--) {
            if (event.equals(hits.get(i).get("event"))) {
                return hits.get(i);
            }
        }
        return null;
    }

    /**
     * Blocks up to timeoutMs for a hit with that event (for callers whose main looper runs by
     * itself; a Robolectric test idles the looper while it polls hit(event) instead).
     */
    public synchronized Map<String, String> awaitHit(String event, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        Map<String, String> found;
        while ((found = hit(event)) == null && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return found;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
