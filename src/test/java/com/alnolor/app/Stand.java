package com.alnolor.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Pruebas: el panel de stubs/panel en un puerto libre de esta máquina, y las esperas del looper. */
final class Stand {
    static final int PORT;
    static Process proc;

    static {
        String p = System.getProperty("alnolor.panel");
        PORT = Integer.parseInt(p.substring(p.lastIndexOf(':') + 1));
    }

    static String base() { return "http://127.0.0.1:" + PORT; }

    static void start() throws Exception {
        try { call("/_admin/log", null); return; } catch (Exception notRunning) { /* se arranca */ }
        proc = new ProcessBuilder("python3", "stubs/panel/panel.py", String.valueOf(PORT)).redirectErrorStream(true).start();
        new BufferedReader(new InputStreamReader(proc.getInputStream())).readLine();
        Process p = proc;
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
    }

    static void stop() throws Exception {
        call("/_admin/log", null);
        ProcessHandle.allProcesses().filter(h -> h.info().commandLine().orElse("").contains("panel.py " + PORT))
                .forEach(ProcessHandle::destroy);
        for (int i = 0; i < 100; i++) {
            try { call("/_admin/log", null); Thread.sleep(50); } catch (Exception gone) { return; }
        }
    }

    static String call(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base() + path).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes("UTF-8")); }
        }
        String s = Api.read(c.getInputStream());
        c.disconnect();
        return s;
    }

    /** Cambia un valor de los datos del panel, p. ej. set(200, "version", "code"). */
    static void set(Object value, String... path) throws Exception {
        call("/_admin/set", new JSONObject().put("path", new JSONArray(path)).put("value", value).toString());
    }

    static JSONObject log() throws Exception { return new JSONObject(call("/_admin/log", null)); }

    /** Panel con sus datos de siempre y el estado de la app en cero. */
    static void reset() throws Exception {
        start();
        call("/_admin/reset", "{}");
        call("/_admin/down", "{\"main\": false}");
        Data.clear(); Data.loading.clear(); Data.waiting.clear(); Data.abierta = "";
        Nav.queue = null; Nav.item = null; Nav.handoff = null; Nav.giveBack = null; Nav.previewWaiting = false;
        Updater.shown = null; Updater.pendingForce = false; Updater.lastCheck = 0; Updater.ready = null; Updater.downloading = false;
        Restart.pending = false; Prefs.exoPelis = false; Prefs.sesion.clear(); PlayerActivity.PRE.clear();
        App.top = null;
        codecs();
        // Sin WAKE_LOCK, media3 lo vuelve a preguntar en cada cambio de estado del reproductor; si eso
        // cae cuando la prueba ya terminó, el contexto de Robolectric no contesta, el hilo del
        // reproductor muere y se lleva la prueba siguiente. Dado, lo pregunta una sola vez.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WAKE_LOCK);
        // Una tele con 1 GB libre (Robolectric informa 0 y la app no guardaría nada).
        java.io.File files = org.robolectric.RuntimeEnvironment.getApplication().getFilesDir();
        org.robolectric.shadows.ShadowStatFs.registerStats(files, 262144, 262144, 262144);
    }

    /**
     * Robolectric trae MediaCodec sin decodificadores, y ExoPlayer sin ninguno da por terminado al
     * instante un vivo, que no tiene largo. Se registra uno de H.264 (el video de prueba) que no
     * decodifica nada; el audio queda sin decodificador, así el reloj del reproductor es el simulado.
     */
    static void codecs() {
        CodecProfileLevel pl = new CodecProfileLevel();
        pl.profile = CodecProfileLevel.AVCProfileBaseline;
        pl.level = CodecProfileLevel.AVCLevel42;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("prueba.avc").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(false).setProfileLevels(new CodecProfileLevel[]{pl})
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
        ShadowMediaCodec.addDecoder("prueba.avc", new ShadowMediaCodec.CodecConfig(1 << 17, 1 << 17, (in, out) -> out.put(in)));
    }

    /** Ingreso como lo hace la app: config del panel y login contra el servidor que esta indica. */
    static void signIn(android.content.Context c, String u, String p) throws Exception {
        Prefs.put(c, "user", u);
        Prefs.setPw(c, p);
        boolean[] done = {false};
        Device.config(c, () -> done[0] = true);
        until("la config", () -> done[0]);
        org.junit.Assert.assertEquals(200, Auth.attempt(c, u, p));
    }

    /** Corre el looper principal (y deja trabajar a los hilos de red) hasta que se cumpla c. */
    static void until(String what, BooleanSupplier c) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (c.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("no pasó: " + what);
    }

    /** Como until, pero además corre el reloj simulado de a 50 ms, el que usa la reproducción. */
    static void running(String what, BooleanSupplier c) throws Exception {
        for (int i = 0; i < 400; i++) {
            if (c.getAsBoolean()) return;
            advance(50);
            Thread.sleep(10);
        }
        fail("no pasó: " + what);
    }

    /** Carga una sección como la pide la app; devuelve si llegó. */
    static boolean load(android.content.Context ctx, String kind) throws Exception {
        boolean[] r = {false, false};
        Data.load(ctx, kind, (ok, code) -> { r[0] = true; r[1] = ok; });
        until("la carga de " + kind, () -> r[0]);
        return r[1];
    }

    /** Adelanta el reloj simulado del looper principal. */
    static void advance(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    static <T extends Activity> ActivityController<T> launch(Class<T> c, Intent i) {
        return (i == null ? Robolectric.buildActivity(c) : Robolectric.buildActivity(c, i)).setup();
    }

    /** La actividad que esta pidió abrir, ya arrancada. */
    static Intent next(Activity a) { return shadowOf(a).getNextStartedActivity(); }

    static String text(Activity a, int id) {
        View v = a.findViewById(id);
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }

    /** Los textos visibles de una vista y sus hijas. */
    static String texts(View v) {
        if (v == null || v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }
}
