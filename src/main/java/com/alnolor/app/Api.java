package com.alnolor.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

public final class Api {
    public interface Cb { void ok(Object json); void err(int code); }

    /**
     * Carries the HTTP status so json() can pass it on to Cb.err.
     */
    public static final class HttpError extends Exception {
        public final int code;
        HttpError(int code) { super("HTTP " + code); this.code = code; }
    }

    public static final String UA = "TVApp/1 (Android)";
    /**
     * Four worker threads: at most four requests run at once, and further json() calls wait in the
     * queue.
     */
    public static final ExecutorService EX = Executors.newFixedThreadPool(4);
    public static final Handler UI = new Handler(Looper.getMainLooper());

    private Api() {}

    // GET (sin body) o POST (con body). Devuelve el texto de la respuesta;
    // si el código no es 200 tira HttpError.
    public static String fetch(String url, String body) throws IOException, HttpError {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(5000);
            c.setReadTimeout(60000);
            c.setRequestProperty("User-Agent", UA);
            c.setRequestProperty("Accept-Encoding", "gzip");
            if (body != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                OutputStream os = c.getOutputStream();
                os.write(body.getBytes("UTF-8"));
                os.close();
            }
            // The body is read even for error codes. Any code other than 200, including 204, then
            // throws HttpError and the text is dropped.
            int code = c.getResponseCode();
            // Codes of 400 and up keep their body on the error stream, which may be null; text
            // then stays empty.
            InputStream raw = code >= 400 ? c.getErrorStream() : c.getInputStream();
            String text = "";
            if (raw != null) {
                // Decompress only when the response says gzip; the request asks for it, but a
                // plain body can still come back.
                if ("gzip".equalsIgnoreCase(c.getContentEncoding()))
                    raw = new GZIPInputStream(raw);
                text = read(raw);
            }
            if (code != 200) throw new HttpError(code);
            return text;
        } finally {
            c.disconnect();
        }
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        in.close();
        return bo.toString("UTF-8");
    }

    // Cada objeto de un array de nivel superior, emitido de a uno sin armar la
    // lista completa en memoria. Con lectura por streaming sólo vive el objeto
    // actual; cb.obj debe volcar enseguida lo que le sirva y soltar el resto.
    public interface ObjCb { void obj(JSONObject o); }

    /**
     * Unlike fetch(), a non-200 status throws before any body is read. If the top-level value is
     * not an array, it is skipped and cb is never called. Array elements that are not objects are
     * dropped.
     */
    public static void fetchArray(String url, ObjCb cb) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(5000);
            c.setReadTimeout(60000);
            c.setRequestProperty("User-Agent", UA);
            c.setRequestProperty("Accept-Encoding", "gzip");
            int code = c.getResponseCode();
            if (code != 200) throw new HttpError(code);
            InputStream in = c.getInputStream();
            if ("gzip".equalsIgnoreCase(c.getContentEncoding()))
                in = new GZIPInputStream(in, 65536);
            JsonReader jr = new JsonReader(new InputStreamReader(
                    new BufferedInputStream(in, 65536), "UTF-8"));
            // Lenient mode accepts input the strict JSON grammar rejects, instead of throwing
            // partway through the stream.
            jr.setLenient(true);
            try {
                if (jr.peek() != JsonToken.BEGIN_ARRAY) { jr.skipValue(); return; }
                jr.beginArray();
                while (jr.hasNext()) {
                    Object v = readValue(jr);
                    if (v instanceof JSONObject) cb.obj((JSONObject) v);
                }
                jr.endArray();
            } finally { jr.close(); }
        } finally {
            c.disconnect();
        }
    }

    /**
     * Builds org.json values for one value from the stream. Numbers come back as their text, so
     * 1.50 stays the string "1.50" and callers must convert it.
     */
    static Object readValue(JsonReader jr) throws Exception {
        switch (jr.peek()) {
            case BEGIN_OBJECT: {
                JSONObject o = new JSONObject();
                jr.beginObject();
                while (jr.hasNext()) o.put(jr.nextName(), readValue(jr));
                jr.endObject();
                return o;
            }
            case BEGIN_ARRAY: {
                org.json.JSONArray a = new org.json.JSONArray();
                jr.beginArray();
                while (jr.hasNext()) a.put(readValue(jr));
                jr.endArray();
                return a;
            }
            case STRING: case NUMBER: return jr.nextString();
            case BOOLEAN: return jr.nextBoolean();
            case NULL: jr.nextNull(); return JSONObject.NULL;
            // Names and end tokens are not expected here; they are skipped and read as JSON null.
            default: jr.skipValue(); return JSONObject.NULL;
        }
    }

    // Devuelve JSONObject o JSONArray según lo que responda el server, o null
    // si la respuesta viene vacía.
    public static Object fetchJson(String url, String body) throws Exception {
        // A body of only whitespace counts as empty and gives null rather than a parse error.
        String text = fetch(url, body).trim();
        if (text.isEmpty()) return null;
        // nextValue() parses only the first value in the text.
        return new org.json.JSONTokener(text).nextValue();
    }

    // Llamada al panel con rotación entre los espejos de Prefs.PANELS. Arranca
    // por el espejo que funcionó la última vez; si falla o responde no-200,
    // prueba el siguiente. cb.ok / cb.err se invocan en el hilo principal. En
    // un error devuelve el PRIMER código de falla de la rueda y no el del
    // último intento.
    public static void panel(Context ctx, String path, String body, Cb cb) {
        Context c = ctx.getApplicationContext();
        int idx;
        // A missing or non-numeric saved index falls back to 0, and so does one outside PANELS.
        try { idx = Integer.parseInt(Prefs.get(ctx, "pidx")); } catch (Exception e) { idx = 0; }
        if (idx < 0 || idx >= Prefs.PANELS.length) idx = 0;
        panelTry(c, path, body, cb, idx, 0, 0);
    }

    // Como panel() pero siempre empezando por el principal.
    public static void panelMain(Context ctx, String path, String body, Cb cb) {
        panelTry(ctx.getApplicationContext(), path, body, cb, 0, 0, 0);
    }

    /**
     * n counts mirrors already tried, so each mirror is tried once and the chain stops after
     * PANELS.length attempts. With 3 mirrors and idx 2, it tries 2, 0, 1 and then reports the code
     * from mirror 2.
     */
    static void panelTry(Context c, String path, String body, Cb cb,
                         int idx, int n, int primerCodigo) {
        json(Prefs.PANELS[idx] + path, body, new Cb() {
            @Override
            public void ok(Object json) {
                // Saving the index that worked makes the next panel() call start there.
                Prefs.put(c, "pidx", String.valueOf(idx));
                cb.ok(json);
            }
            @Override
            public void err(int code) {
                // Code 0 means a network or parse failure, not an HTTP status.
                int primero = n == 0 ? code : primerCodigo;
                if (n + 1 >= Prefs.PANELS.length) { cb.err(primero); return; }
                panelTry(c, path, body, cb, (idx + 1) % Prefs.PANELS.length, n + 1, primero);
            }
        });
    }

    public static void json(String url, String body, Cb cb) {
        EX.execute(() -> {
            try {
                Object j = fetchJson(url, body);
                // Result and error are both delivered on the main thread, so callbacks can touch
                // views.
                UI.post(() -> cb.ok(j));
            } catch (HttpError e) {
                int code = e.code;
                UI.post(() -> cb.err(code));
            } catch (Exception e) {
                UI.post(() -> cb.err(0));
            }
        });
    }
}
