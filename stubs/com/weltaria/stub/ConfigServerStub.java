// Stand-in for the vendor's online config server, which cannot be had here: a JDK HTTP server on a
// free loopback port that answers /DbtRemoteConfig/getParameter/obtain the way the SDK expects.
package com.weltaria.stub;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.weltaria.common.utils.RequestSigner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ConfigServerStub {
    /** The base URL the SDK is built with; requests to it are sent to this server instead. */
    public static final String VENDOR_URL = "https://remotecfg.vendor.example:8445";
    private static final String KEY = "PLACEHOLDER_KEY_";
    private static final String IV = "0000000000000000";

    private final HttpServer server;
    private final JsonObject paramValueMap = new JsonObject();

    /** Starts serving the given parameters. */
    public ConfigServerStub(Map<String, String> params) throws IOException {
        for (Map.Entry<String, String> entry : params.entrySet()) {
            paramValueMap.addProperty(entry.getKey(), entry.getValue());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/DbtRemoteConfig/getParameter/obtain", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = answer(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A Volley queue whose requests to the vendor's URL reach this server. */
    public RequestQueue newRequestQueue() {
        HurlStack stack = new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String url) {
                return url.startsWith(VENDOR_URL) ? getBaseUrl() + url.substring(VENDOR_URL.length()) : url;
            }
        });
        RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(stack));
        queue.start();
        return queue;
    }

    public void stop() {
        server.stop(0);
    }

    private String answer(String query) throws IOException {
        Map<String, String> args = new HashMap<>();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                args.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        JsonObject reply = new JsonObject();
        try {
            String json = new String(Base64.getUrlDecoder().decode(args.get("ENCODE_DATA")), StandardCharsets.UTF_8);
            boolean signed = RequestSigner.sign(json).equals(args.get("sign"));
            reply.addProperty("code", signed ? "0000" : "1001");
            if (signed) {
                reply.add("paramValueMap", paramValueMap);
            }
        } catch (RuntimeException e) {
            reply.addProperty("code", "1002");
        }
        reply.addProperty("unixTimeStamp", System.currentTimeMillis());
        reply.addProperty("zoneTime", TimeZone.getDefault().getID());
        return encrypt(reply.toString());
    }

    private static String encrypt(String text) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
