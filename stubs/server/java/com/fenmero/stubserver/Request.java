/*
 * Parses one HTTP exchange into a method, a path and a field map: read() splits the raw target at
 * '?', decodes the path with '+' kept literal, adds the query pairs, then adds either the
 * multipart parts (when Content-Type starts with multipart/form-data and names a boundary) or a
 * non-empty body as url-encoded text. Each field keeps all of its values in arrival order, so
 * query values come before body values; get() gives the first one. Multipart file parts go to
 * files, keyed by field name, where a later part replaces an earlier one.
 */
package com.fenmero.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Fenmero backend: one parsed HTTP request. Query parameters, url-encoded form
 * fields and multipart/form-data fields (OkHttp FormBody / MultipartBody) all land in one field
 * map; multipart file parts are kept apart in {@link #files}.
 */
final class Request {

    /** A multipart file part. */
    static final class Upload {
        final String filename;
        final byte[] bytes;

        Upload(String filename, byte[] bytes) {
            this.filename = filename;
            this.bytes = bytes;
        }
    }

    final String method;
    /** Path without leading or trailing slashes, with repeated slashes collapsed ("//static/x" -> "static/x"). */
    final String path;
    final Map<String, Upload> files = new LinkedHashMap<>();
    private final Map<String, List<String>> fields = new LinkedHashMap<>();

    Request(String method, String path) {
        this.method = method;
        this.path = path.replaceAll("/+", "/").replaceAll("^/|/$", "");
    }

    /** First value of a field, or "" when it is absent. */
    String get(String name) {
        List<String> v = fields.get(name);
        return v == null || v.isEmpty() ? "" : v.get(0);
    }

    /** All values of a repeated field (e.g. "products[]"). */
    List<String> all(String name) {
        List<String> v = fields.get(name);
        return v == null ? Collections.<String>emptyList() : v;
    }

    void add(String name, String value) {
        List<String> v = fields.get(name);
        if (v == null) fields.put(name, v = new ArrayList<>());
        v.add(value);
    }

    static Request read(HttpExchange ex) throws IOException {
        // The raw target, not URI.getPath(): "//static/..." (img_server + "/static/...") would parse as a host.
        String target = ex.getRequestURI().toString();
        int q = target.indexOf('?');
        String path = URLDecoder.decode((q < 0 ? target : target.substring(0, q)).replace("+", "%2B"), "UTF-8");
        Request r = new Request(ex.getRequestMethod(), path);
        r.addUrlEncoded(q < 0 ? null : target.substring(q + 1));
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (m.find()) r.addMultipart(body, m.group(1));
        } else if (body.length > 0) {
            r.addUrlEncoded(new String(body, StandardCharsets.UTF_8));
        }
        return r;
    }

    void addUrlEncoded(String text) throws UnsupportedEncodingException {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            add(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static final Pattern NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile(";\\s*filename=\"([^\"]*)\"");

    /** Splits a multipart body on "\r\n--boundary"; each part is headers, a blank line, then its bytes. */
    void addMultipart(byte[] body, String boundary) {
        byte[] b = concat("\r\n".getBytes(StandardCharsets.ISO_8859_1), body);
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(b, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break; // closing delimiter
            start += 2; // CRLF after the delimiter
            int next = indexOf(b, delim, start);
            int headersEnd = indexOf(b, blank, start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) break;
            String headers = new String(b, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(b, headersEnd + blank.length, next);
            Matcher name = NAME.matcher(headers), filename = FILENAME.matcher(headers);
            if (name.find()) {
                if (filename.find()) files.put(name.group(1), new Upload(filename.group(1), content));
                else add(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
