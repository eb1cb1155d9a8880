// Stand-in for the app's content server, which can't be had here: one request (query, JSON or multipart fields, one file part).
package com.soldeto.streambox.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONException;
import org.json.JSONObject;

final class Req {
    final String method, path, base;
    final JSONObject p = new JSONObject();
    byte[] file;
    String fileType;
    JSONObject user, profile;
    private final HttpExchange ex;

    Req(HttpExchange ex) {
        this.ex = ex;
        method = ex.getRequestMethod();
        path = ex.getRequestURI().getPath();
        String host = ex.getRequestHeaders().getFirst("Host");
        base = (ex instanceof HttpsExchange ? "https://" : "http://") + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
    }

    String header(String name) { return ex.getRequestHeaders().getFirst(name); }

    String s(String key) { return p.optString(key).trim(); }

    long l(String key) { return p.optLong(key); }

    int i(String key, int fallback) { return p.optInt(key, fallback); }

    void parse() throws JSONException {
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) for (String kv : q.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) p.put(dec(kv.substring(0, e)), dec(kv.substring(e + 1)));
        }
        byte[] body;
        try { body = ex.getRequestBody().readAllBytes(); } catch (java.io.IOException e) { throw Routes.fail(400, "Corpo ilegível."); }
        String type = String.valueOf(header("Content-Type"));
        if (type.contains("multipart/form-data")) multipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
        else if (body.length > 0) {
            JSONObject j;
            try { j = new JSONObject(new String(body, StandardCharsets.UTF_8)); } catch (JSONException e) { throw Routes.fail(400, "JSON inválido."); }
            for (Iterator<String> k = j.keys(); k.hasNext(); ) { String key = k.next(); p.put(key, j.get(key)); }
        }
    }

    private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private void multipart(byte[] body, String boundary) throws JSONException {
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = find(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
        while (pos >= 0) {
            int start = pos + delim.length - 2;
            if (start + 2 > body.length || body[start] == '-') return;
            int head = find(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start), next = head < 0 ? -1 : find(body, delim, head + 4);
            if (next < 0) return;
            String h = new String(body, start, head - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, head + 4, next);
            String name = attr(h, "\\bname=\"([^\"]*)\""), filename = attr(h, "\\bfilename=\"([^\"]*)\"");
            if (filename == null) p.put(name, new String(data, StandardCharsets.UTF_8));
            else if (data.length > 0) { file = data; fileType = attr(h, "(?i)content-type:\\s*([^\\s;]+)"); }
            pos = next + 2;
        }
    }

    private static String attr(String head, String regex) {
        Matcher m = Pattern.compile(regex).matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int find(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }
}
