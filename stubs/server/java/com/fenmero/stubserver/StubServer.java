package com.fenmero.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the Fenmero backend: a small HTTP server on 127.0.0.1 that answers every request the
 * app makes (the `server`, `img_server` and `google_api_server` strings all point at it), working on
 * an in-memory copy of seed.json. Requests are handled one at a time under a single lock.
 *
 * <p>Start: {@code java -cp <test classes or compiled stubs/server/java>:stubs/server/data:<android-all jar>
 * com.fenmero.stubserver.StubServer [port]} (port 8765 by default). Tests: {@code StubServer.start(0)},
 * then {@link #url()}, the accessors below, and {@link #stop()}.
 */
public final class StubServer {

    private final Object lock = new Object();
    private final Backend backend;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private volatile boolean log;
    private final Set<String> broken = new HashSet<>();
    private static byte[] placeholder;

    private StubServer(int port) throws IOException, JSONException {
        backend = new Backend(loadSeed());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        http.setExecutor(pool);
    }

    /** Binds 127.0.0.1:port (0 picks a free port), loads a fresh copy of the seed and starts serving. */
    public static StubServer start(int port) throws IOException {
        try {
            StubServer s = new StubServer(port);
            s.http.start();
            return s;
        } catch (JSONException e) {
            throw new IOException("seed.json is not valid JSON", e);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Serves on port 8765 (or args[0]) until the process is killed, logging one line per request. */
    public static void main(String[] args) throws IOException, InterruptedException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        s.log = true;
        System.out.println("Fenmero stub server on " + s.url());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- accessors for tests

    /** Base URL with a trailing slash, e.g. "http://localhost:8765/". */
    public String url() {
        return "http://localhost:" + http.getAddress().getPort() + "/";
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The live data (users, locations, products, orders, reviews, favorites, banners, tariff, app_version). */
    public JSONObject data() {
        synchronized (lock) {
            return backend.data;
        }
    }

    /** The live user record, or null. */
    public JSONObject user(int userId) {
        synchronized (lock) {
            return backend.user(String.valueOf(userId));
        }
    }

    public JSONObject findUser(String email) {
        synchronized (lock) {
            return backend.findUser(email);
        }
    }

    /** The live order record (with its "products" and "states" arrays), or null. */
    public JSONObject order(int orderId) {
        synchronized (lock) {
            return backend.order(String.valueOf(orderId));
        }
    }

    public JSONObject location(int locationId) {
        synchronized (lock) {
            return backend.find("locations", "location_id", String.valueOf(locationId));
        }
    }

    /** Bytes of an uploaded file (folder "bill_photo" or "profile_photo"), or null. */
    public byte[] upload(String folder, String name) {
        synchronized (lock) {
            return backend.uploads.get(folder + "/" + name);
        }
    }

    /** Names of the uploaded files, as "folder/name". */
    public List<String> uploads() {
        synchronized (lock) {
            return new ArrayList<>(backend.uploads.keySet());
        }
    }

    /** The version the version check answers ("99999" means service check). */
    public void setAppVersion(String version) {
        synchronized (lock) {
            try {
                backend.data.put("app_version", version);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /** From now on the path (e.g. "users/login") answers with an HTML error page. */
    public void breakPath(String path) {
        synchronized (lock) {
            broken.add(path);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            Request r = Request.read(ex);
            synchronized (lock) {
                if (broken.contains(r.path)) {
                    status = 502;
                    type = "text/html";
                    body = "<html><body>Bad Gateway</body></html>".getBytes(StandardCharsets.UTF_8);
                } else if (r.path.startsWith("static/uploaded/")) {
                    body = image(r.path.substring("static/uploaded/".length()));
                    type = "image/png";
                    if (body == null) {
                        status = 404;
                        type = "text/plain";
                        body = "no such image".getBytes(StandardCharsets.UTF_8);
                    }
                } else {
                    Object answer = backend.handle(r);
                    if (answer == null) {
                        status = 404;
                        answer = Backend.fail("Unknown path: " + r.path);
                    }
                    body = answer.toString().getBytes(StandardCharsets.UTF_8);
                }
            }
            if (log) System.out.println(status + " " + r.method + " " + ex.getRequestURI());
        } catch (Exception e) {
            status = 500;
            body = ("{\"result\":\"false\",\"msg\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8);
            e.printStackTrace();
        }
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        if (!head) out.write(body);
        out.close();
    }

    /** An uploaded file, or a blank PNG for a name the data refers to; null otherwise. */
    private byte[] image(String folderAndName) {
        int slash = folderAndName.indexOf('/');
        if (slash < 0) return null;
        byte[] uploaded = backend.uploads.get(folderAndName);
        if (uploaded != null) return uploaded;
        return backend.knownImage(folderAndName.substring(0, slash), folderAndName.substring(slash + 1)) ? placeholder() : null;
    }

    /** A valid 64x64 light-grey PNG, built once. */
    static synchronized byte[] placeholder() {
        if (placeholder != null) return placeholder;
        int w = 64, h = 64;
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int i = 0; i < raw.length; i++) raw[i] = (i % (1 + 3 * w) == 0) ? 0 : (byte) 0xDD; // filter byte 0, then RGB
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream(), idat = new ByteArrayOutputStream();
            DeflaterOutputStream z = new DeflaterOutputStream(idat);
            z.write(raw);
            z.close();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[]{8, 2, 0, 0, 0}).array());
            chunk(png, "IDAT", idat.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return placeholder = png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** seed.json from the class path (stubs/server/data), else from that folder under the working directory. */
    private static JSONObject loadSeed() throws IOException, JSONException {
        InputStream in = StubServer.class.getResourceAsStream("/seed.json");
        if (in == null) {
            File f = new File("stubs/server/data/seed.json");
            if (!f.exists()) throw new IOException("seed.json is neither on the class path nor at " + f.getAbsolutePath());
            in = new FileInputStream(f);
        }
        try {
            return new JSONObject(new String(Request.readAll(in), StandardCharsets.UTF_8));
        } finally {
            in.close();
        }
    }
}
