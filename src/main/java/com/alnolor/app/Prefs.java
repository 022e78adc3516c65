/*
 * Keeps the app's settings as string key-value pairs in the private SharedPreferences file "tv",
 * except the keys in APRENDIDO, which live only in an in-memory map for the current process. Most
 * decisions read a remote override from the JSON under "tune" first, then a user choice, then a
 * default; this covers playback engine, live format and device class. Request URLs are built for
 * the active host, which is either the main server or the fallback: direct mode puts credentials
 * in the URL, the other mode uses a token path plus an HMAC signature with an expiry.
 * Continue-watching, favorites and recents are stored as JSON arrays. sp runs one-time migrations
 * on its first call in a process, before any stored value is read through it.
 */
package com.alnolor.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static; the private constructor stops instances from being created.
 */
public final class Prefs {

    // Panel por defecto: el que se usa si no hay servidor guardado.
    public static final String DEFAULT_SERVER = "https://vision.example";
    // Paneles de la app. La propiedad "alnolor.panel" (p. ej. http://127.0.0.1:8080) apunta los dos
    // espejos a esa dirección; sin ella quedan los de siempre.
    public static final String[] PANELS = System.getProperty("alnolor.panel") == null
            ? new String[]{"https://app.vision.example", "https://appb.example"}
            : new String[]{System.getProperty("alnolor.panel"), System.getProperty("alnolor.panel")};
    public static final String PANEL = "https://app.vision.example";
    // Rutas del panel (heartbeat, config, actualizacion).
    public static final String HB_URL = "/api/hb";
    public static final String CONFIG_URL = "/api/config";
    public static final String UPDATE_URL = "/app/version-modern.json";

    private Prefs() {}

    /**
     * A stored "tipo" wins; an empty value runs detection again on every call, with no caching.
     */
    static String tipo(Context c) {
        String t = get(c, "tipo");
        return t.isEmpty() ? detectTipo(c) : t;
    }

    /**
     * Checks run in order: TV UI mode, then no touchscreen (also "tv"), then smallest width. For
     * example, 411 dp gives "movil" and 600 dp gives "tablet".
     */
    static String detectTipo(Context c) {
        android.app.UiModeManager um = (android.app.UiModeManager) c.getSystemService(Context.UI_MODE_SERVICE);
        if (um != null && um.getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION) return "tv";
        if (!c.getPackageManager().hasSystemFeature("android.hardware.touchscreen")) return "tv";
        int sw = c.getResources().getConfiguration().smallestScreenWidthDp;
        return sw < 600 ? "movil" : "tablet";
    }

    /**
     * "tv", an empty string and any unknown value all map to the TV label.
     */
    static String tipoName(String t) {
        if ("movil".equals(t)) return "Celular";
        if ("tablet".equals(t)) return "Tablet";
        return "Televisor / TV Box";
    }

    // ===== AJUSTES AVANZADOS (todos GLOBALES, optativos) =====

    static boolean tunnel(Context c) { return false; } // desactivado
    /**
     * Only the remote value "sw" returns true; "hw", an empty string or any other value gives
     * false.
     */
    static boolean swDec(Context c) {
        String d = tune(c, "dec");
        if ("sw".equals(d)) return true;
        if ("hw".equals(d)) return false;
        return false;
    }
    static boolean swDecByUser(Context c) { return false; } // preferencia del usuario (sin efecto)
    static boolean afr(Context c) { return false; } // desactivado
    static boolean autoAjuste(Context c) { return false; } // adaptativo desactivado
    static boolean prudente(Context c) { return false; } // prudente desactivado
    // parametro numerico: primero el ajuste remoto, luego "params"; fuera de rango = valor por defecto
    static double par(Context c, String key, double def, double lo, double hi) {
        // Example: tune {"x":"1,5"} becomes "1.5" after the comma swap and parses to 1.5, then the
        // range check runs. A parse or JSON error leaves v at def through the empty catch.
        double v = def;
        try {
            String raw = tune(c, key);
            // "params" is read only when the remote value is empty, so a remote value that cannot
            // be parsed does not fall through to it.
            if (raw.isEmpty()) raw = new org.json.JSONObject(get(c, "params")).optString(key, "");
            if (!raw.isEmpty()) v = Double.parseDouble(raw.trim().replace(',', '.'));
        } catch (Exception e) {}
        if (v < lo || v > hi) v = def;
        return v;
    }
    static int pari(Context c, String key, int def, int lo, int hi) {
        // The range is checked on the double and the cast then truncates toward zero: 2.9 becomes
        // 2.
        return (int) par(c, key, def, lo, hi);
    }
    /**
     * The engine check comes first, so when vlc(c) is true a remote "si" is ignored.
     */
    static boolean canPass(Context c) { // "no" = nunca; "si" solo en EXO; "auto" = no
        if (vlc(c)) return false;
        String p = tune(c, "pase");
        if ("si".equals(p)) return true;
        if ("no".equals(p)) return false;
        return false;
    }
    static boolean fullLugar(Context c) { // "lugar"/"aparte" del remoto ganan al parametro full_lugar
        String f = tune(c, "full");
        if ("lugar".equals(f)) return true;
        if ("aparte".equals(f)) return false;
        // full_lugar is 0 or 1; a missing or out-of-range value falls back to 0, which gives
        // false.
        return pari(c, "full_lugar", 0, 0, 1) == 1;
    }
    static boolean vlcHls(Context c) { return "hls".equals(tune(c, "live")); }

    // ===== MOTOR =====
    static boolean vlc(Context c) {
        // Order of precedence: the remote "motor", then the persisted "motor_user", then false,
        // meaning the "exo" engine.
        String m = tune(c, "motor");
        if ("vlc".equals(m)) return true;
        if ("exo".equals(m)) return false;
        String u = get(c, "motor_user");      // preferencia persistida del usuario
        if ("vlc".equals(u)) return true;
        if ("exo".equals(u)) return false;
        return false;
    }

    /**
     * Shared across the whole process and not persisted. volatile lets a write from one thread be
     * seen by players started on other threads.
     */
    static volatile boolean exoPelis = false; // fuerza EXO en peliculas y series (lo que VLC paso a EXO)

    static boolean vlcFor(Context c, boolean esCanal) {
        // The exoPelis flag outranks even a remote "vlc" setting for movies and series.
        if (!esCanal && exoPelis) return false;
        String m = tune(c, "motor");
        if ("vlc".equals(m)) return true;
        if ("exo".equals(m)) return false;
        String u = get(c, "motor_user");
        // With only the user's VLC choice set, live channels go to VLC; movies and series stay on EXO.
        if ("vlc".equals(u)) return esCanal; // la preferencia VLC del usuario solo aplica a los canales
        if ("exo".equals(u)) return false;
        return false;
    }
    /**
     * The result can be empty when neither the remote value nor the stored value is set.
     */
    static String perfil(Context c) { // override del remoto gana al elegido en Configuracion
        String p = tune(c, "perfil");
        if (!p.isEmpty()) return p;
        return get(c, "perfil");
    }

    /**
     * Not synchronized. The first result computed is kept for the rest of the process.
     */
    private static Boolean livianoCache = null; // se calcula una vez

    // liviano: Android < 7, equipo de poca RAM, menos de 1600 MB o clase de memoria <= 128
    static boolean liviano(Context c) {
        if (livianoCache != null) return livianoCache;
        boolean liviano = Build.VERSION.SDK_INT < 24;
        try {
            ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // Any one condition is enough. For example, 1.5 GB of total RAM (under 1600 MB) marks
            // the device light even when its memory class is 256.
            if (am.isLowRamDevice() || mi.totalMem < 1600L * 1024 * 1024 || am.getMemoryClass() <= 128) liviano = true;
        } catch (Exception ignored) {}
        livianoCache = liviano;
        return liviano;
    }
    // Fire TV con Android 9 o anterior
    static boolean fireViejo() { return android.os.Build.VERSION.SDK_INT < 29; }
    /**
     * Locale.US keeps the uppercase conversion independent of the device language.
     */
    static boolean amazon() { return android.os.Build.MANUFACTURER != null
            && android.os.Build.MANUFACTURER.toUpperCase(java.util.Locale.US).contains("AMAZON"); }

    /**
     * Filled only as a side effect of the first chico call, so it reads 0 until then.
     */
    static long ramMB = 0; // RAM total en MB (se llena en chico)

    /**
     * The result is cached in chicoCache, which is declared further down. The threshold is 1100 MB
     * of total RAM.
     */
    static boolean chico(Context c) { // equipo chico: Android < 7 o menos de 1100 MB de RAM
        if (chicoCache != null) return chicoCache;
        boolean chico = android.os.Build.VERSION.SDK_INT < 24;
        try {
            android.app.ActivityManager am = (android.app.ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            ramMB = mi.totalMem / (1024 * 1024);
            if (mi.totalMem < 1100L * 1024 * 1024) chico = true;
        } catch (Exception ignored) {}
        chicoCache = chico;
        return chico;
    }
    static boolean simple(Context c) { // solo en equipos chicos, salvo motor exo forzado
        // A remote "motor" of "exo" turns simple mode off even on small devices.
        return chico(c) && !"exo".equals(tune(c, "motor"));
    }

    /**
     * Order of precedence: remote "frenar", then "frenar" in params, then "frenar_user". Values
     * are trimmed, so a params value of " 1 " gives true.
     */
    static boolean frenar(Context c) { // sin ajuste remoto manda la opcion del usuario (apagado por default)
        String t = tune(c, "frenar");
        if (t.isEmpty()) { try { t = new org.json.JSONObject(get(c, "params")).optString("frenar", ""); } catch (Exception ignored) {} }
        if ("1".equals(t.trim())) return true;
        if ("0".equals(t.trim())) return false;
        String u = get(c, "frenar_user");   // override en Ajustes (solo importa si no hay forzado)
        return "1".equals(u);
    }

    static boolean fixClock(Context c) {
        // "drift" is an APRENDIDO key, so this reads the session map and never the disk.
        return noga() || "1".equals(get(c, "drift"));
    }
    static boolean aftsss() { // identificacion por modelo
        // A null model is treated as empty; the comparison ignores case.
        String m = android.os.Build.MODEL == null ? "" : android.os.Build.MODEL.trim();
        return "AFTSSS".equalsIgnoreCase(m);
    }
    static boolean noga() {
        // A null field is concatenated as the text "null" and does not throw.
        return (android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + " " + android.os.Build.DEVICE)
                .toUpperCase(java.util.Locale.US).contains("NOGA");
    }
    static boolean oldAndroid() { // Android 10 o anterior
        return android.os.Build.VERSION.SDK_INT < 30;
    }
    /**
     * The "noga" and "fire" checks win first. "google" needs one of the two TV features, the gms
     * package installed and API 29 or newer; anything else gives "box".
     */
    static String detectPerfil(Context c) {
        if (noga()) return "noga";
        if (amazon()) return "fire";
        android.content.pm.PackageManager pm = c.getPackageManager();
        boolean box = pm.hasSystemFeature("com.google.android.feature.GOOGLE_EXPERIENCE")
                || pm.hasSystemFeature("com.google.android.tv.installed");
        boolean gms = true;
        // getPackageInfo throws when the package is absent, and that clears gms.
        try { pm.getPackageInfo("com.google.android.gms", 0); } catch (Exception e) { gms = false; }
        boolean android10Plus = Build.VERSION.SDK_INT >= 29;      // Android 10+ (API 29)
        return box && gms && android10Plus ? "google" : "box";
    }
    /**
     * Unknown values, including the empty string, are shown as "Automatico".
     */
    static String perfilName(String p) {
        switch (p) {
            case "google": return "Google TV / Android TV";
            case "fire": return fireViejo() ? "Fire TV Stick (Android 9 o anterior)" : "Fire TV Stick";
            case "noga": return "Noga";
            case "box": return "TV Box / otro";
            default: return "Automatico";
        }
    }

    /**
     * A remote "ts" or "hls" wins; otherwise only a user value of "hls" turns HLS on.
     */
    static boolean liveHls(Context c) { // "ts"/"hls" del remoto ganan a la preferencia del usuario
        String l = tune(c, "live");
        if ("ts".equals(l)) return false;
        if ("hls".equals(l)) return true;
        return "hls".equals(get(c, "formato_user"));
    }

    // ===== Almacenamiento =====
    static SharedPreferences sp(Context c) {
        // Sets Crypto.app from the application context before any use. pw and setPw call sp first
        // for this reason.
        if (Crypto.app == null) Crypto.app = c.getApplicationContext();
        limpiarAprendido(c);
        return c.getSharedPreferences("tv", Context.MODE_PRIVATE);
    }
    private static boolean limpio = false;
    static void limpiarAprendido(Context c) { // migraciones de una sola vez por instalacion
        // The flag is set before the migrations run, so one that throws is not retried in the same
        // process. The "limpio_*" markers stop reruns across launches.
        if (limpio) return; limpio = true;
        SharedPreferences p = c.getSharedPreferences("tv", Context.MODE_PRIVATE);
        if (!"1".equals(p.getString("limpio_182",""))) {
            p.edit().remove("ext").putString("limpio_182","1").apply();
        }
        if (!"1".equals(p.getString("limpio_198",""))) {
            p.edit().remove("swd_user").putString("limpio_198","1").apply();
        }
        if (!"1".equals(p.getString("limpio_1101",""))) {
            android.content.SharedPreferences.Editor e = p.edit().putString("limpio_1101","1");
            // The token is kept only when the stored mode is "xui".
            if (!"xui".equals(p.getString("mode",""))) e.putString("tok",""); // fuera de XUI se descarta el token
            e.apply();
            Data.borrarCatalogo(c);
        }
        if (!"1".equals(p.getString("limpio_195",""))) {
            p.edit().remove("motor_user").remove("formato_user").remove("engine").remove("ext").putString("limpio_195","1").apply();
        }
        if (!"1".equals(p.getString("limpio_179",""))) {
            p.edit().remove("motor_user").remove("formato_user").remove("engine").putString("limpio_179","1").apply();
        }
        // After this the APRENDIDO keys are gone from disk, and get and put only use the session
        // map for them.
        if (!"1".equals(p.getString("limpio_175",""))) { // una sola vez: se olvida todo lo aprendido + preferencias del menu
            android.content.SharedPreferences.Editor e = p.edit();
            for (String k : APRENDIDO) e.remove(k);
            e.remove("motor_user").remove("formato_user");
            e.putString("sin_aprender", "1").putString("limpio_175", "1").apply();
        }
    }
    static String tune(Context c, String k) { // ajuste remoto guardado en "tune"
        // get returns "" for a missing key, and new JSONObject("") throws, so an unset "tune"
        // gives "" for every key.
        try { return new org.json.JSONObject(get(c,"tune")).optString(k,""); } catch (Exception e) { return ""; }
    }
    // hay algun ajuste remoto activo?
    static boolean tuned(Context c) {
        return !tune(c,"dec").isEmpty() || !tune(c,"ts").isEmpty() || !tune(c,"live").isEmpty()
            || !tune(c,"pase").isEmpty() || !tune(c,"motor").isEmpty() || !autoAjuste(c);
    }
    // Aprendidos: solo en sesion, nunca en disco.
    static final Set<String> APRENDIDO = new HashSet<>(Arrays.asList(
            "compat","tsplain","swd","drift","livehls","sw_no","swd_sus","compat_fail","engine","tun"));
    /**
     * ConcurrentHashMap rejects null values, so put removes the entry instead of storing null or
     * an empty string.
     */
    static final Map<String,String> sesion = new ConcurrentHashMap<>();   // aprendidos: solo en RAM
    static boolean canFailover(Context c) {  // el auto se ofrece SOLO si hay fallback distinto y password
        // Requires that no fallback is active, a non-empty fallback that differs from server(c),
        // and a stored password.
        return !onFallback(c) && !fb(c).isEmpty() && !fb(c).equals(server(c)) && !pw(c).isEmpty();
    }
    /**
     * "auto" marks an automatic switch; modeLabel treats any other non-empty value except "force"
     * the same as "auto".
     */
    static void failover(Context c) { put(c, "onfb", "auto"); }
    static void recover(Context c) { put(c, "onfb", ""); }
    static String modeLabel(Context c) {
        if (onFallback(c)) return ("force".equals(get(c, "onfb")) ? "emergencia (forzada)" : "emergencia (principal caído)")
            + ("xui".equals(get(c, "fbmode")) ? " XUI" : " token");
        return "xui".equals(get(c, "mode")) ? "directo XUI" : "lb5";
    }
    /**
     * APRENDIDO keys never reach SharedPreferences, and a missing key returns "".
     */
    static String get(Context c, String k) {
        if (APRENDIDO.contains(k)) { String v = sesion.get(k); return v != null ? v : ""; }
        return sp(c).getString(k, "");
    }
    /**
     * Example: language "pt" with an empty "welcome_pt" falls back to "welcome".
     */
    static String welcome(Context c) { // bienvenida en el idioma del equipo, si existe
        String lang = Locale.getDefault().getLanguage();
        String w = "";
        if ("en".equals(lang)) w = get(c, "welcome_en");
        else if ("pt".equals(lang)) w = get(c, "welcome_pt");
        return w.isEmpty() ? get(c, "welcome") : w;
    }
    static void put(Context c, String k, String v) {
        if (APRENDIDO.contains(k)) {
            if (v == null || v.isEmpty()) sesion.remove(k); else sesion.put(k, v);
            return;
        }
        // For stored keys, a null value makes the SharedPreferences editor remove the key.
        sp(c).edit().putString(k, v).apply();
    }
    private static Boolean chicoCache = null; // el chequeo de RAM se calcula una vez
    /**
     * Every trailing slash is removed, so "host//" becomes "host".
     */
    static String server(Context c) { // sin barra final
        String s = get(c, "server");
        if (s.isEmpty()) s = DEFAULT_SERVER;
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }
    static String tok(Context c) { return get(c, "tok"); }
    /**
     * Uses active(c), so after a failover the token path points at the fallback host.
     */
    static String tb(Context c) { return active(c) + "/tvapi/" + tok(c); } // bajo el host activo
    /**
     * 32 random bytes encode to 43 URL-safe Base64 characters with no padding. "dk" is not in
     * APRENDIDO, so the key is persisted.
     */
    static String newKey(Context c) {
        byte[] k = new byte[32];
        new java.security.SecureRandom().nextBytes(k);
        String shared = Base64.encodeToString(k, Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING);
        put(c, "dk", shared);
        return shared;
    }
    // firma HMAC-SHA256 de la ruta, valida 10 minutos
    static String sig(Context c, String path) {
        // With no key, the signature is empty and callers leave out the query parameter.
        String dk = get(c, "dk");
        if (dk.isEmpty()) return "";
        long skewSeconds = 0;
        // The "skew" seconds shift the local clock; an unset or invalid value counts as 0.
        try { skewSeconds = Long.parseLong(get(c,"skew")); } catch (Exception ignored) {}
        try {
            // Example: now = 1000 s and skew = 5 give exp = 1000 + 5 + 600 = 1605.
            long exp = System.currentTimeMillis()/1000 + skewSeconds + 10*60;
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(Base64.decode(dk, Base64.URL_SAFE), "HmacSHA256"));
            // The MAC covers "path|exp". Its 32 bytes encode to 43 characters, and only the first
            // 32 are kept.
            String sig = Base64.encodeToString(mac.doFinal((path + "|" + exp).getBytes("UTF-8")),
                Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING).substring(0, 32);
            return "s=" + exp + "." + sig;
        } catch (Exception e) { return ""; }
    }
    static String signed(Context c, String path) {
        String signature = sig(c, path);
        // The query is added only when the signature is not empty.
        return active(c) + path + (signature.isEmpty() ? "" : "?" + signature);
    }
    // --- fallback (1 host) ---
    static String fb(Context c) { String f = get(c, "fb"); while (f.endsWith("/")) f = f.substring(0, f.length() - 1); return f; }
    /**
     * A non-empty "onfb" has no effect while "fb" is empty.
     */
    static boolean onFallback(Context c) { return !get(c,"onfb").isEmpty() && !fb(c).isEmpty(); }
    // modo XUI directo segun el host activo
    static boolean direct(Context c) { return "xui".equals(get(c, onFallback(c) ? "fbmode" : "mode")); }
    static boolean tokValid(Context c) {
        if (direct(c)) return true;  // modo xui no necesita token
        // The token counts only when "tokfor" equals the current active host, so a host switch
        // invalidates it.
        return !tok(c).isEmpty() && active(c).equals(get(c, "tokfor"));
    }
    static String active(Context c) { if (onFallback(c)) return fb(c); return server(c); } // el host que rige AHORA
    static String user(Context c) { return get(c,"user"); }
    static String pw(Context c) { sp(c); return Crypto.dec(get(c,"pwe")); }
    static void setPw(Context c, String p) { sp(c); put(c, "pwe", p == null || p.isEmpty() ? "" : Crypto.enc(p)); }
    /**
     * URLEncoder turns spaces into "+", which are replaced with "%20": "a b" becomes "a%20b". If
     * encoding fails, the raw string is returned.
     */
    static String enc(String s) { try { return java.net.URLEncoder.encode(s,"UTF-8").replace("+","%20"); } catch (Exception e) { return s; } }
    static String api(Context c, String extra) {   // llamadas JSON: xui directo o tvapi por el panel
        if (direct(c)) return active(c) + "/player_api.php?username=" + enc(user(c)) + "&password=" + enc(pw(c)) + (extra.isEmpty()?"":"&"+extra);
        // The signature covers only "/tvapi/<tok>/api", not the extra query parameters appended
        // after it.
        String sig = sig(c, "/tvapi/" + tok(c) + "/api");
        if (extra.isEmpty()) extra = sig;
        else if (!sig.isEmpty()) extra += "&" + sig;
        return tb(c) + "/api" + (extra.isEmpty()?"":"?"+extra);
    }
    static String stream(Context c, String tipo, String id, String ext) {   // media: xui=directo, lb5=panel
        if (direct(c)) return active(c) + "/" + tipo + "/" + enc(user(c)) + "/" + enc(pw(c)) + "/" + id + "." + ext;
        // Here the signed path includes the type, id and extension.
        String path = "/tvapi/" + tok(c) + "/" + tipo + "/" + id + "." + ext; return signed(c, path);
    }

    static JSONArray arr(Context c, String k) {
        // A missing or malformed value gives an empty array.
        try { return new JSONArray(get(c, k)); } catch (Exception e) { return new JSONArray(); }
    }

    // ===== Seguir viendo =====
    static long resume(Context c, Item it) {
        JSONArray a = arr(c, "cont");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            // The first entry matching both kind and id wins; with no match the result is 0.
            if (o != null && it.kind.equals(o.optString("k")) && it.id.equals(o.optString("id"))) return o.optLong("pos");
        }
        return 0;
    }
    /**
     * The list is rebuilt newest-first. Example: pos 45000 with len 100000 is saved because 45000
     * < 94000. pos 95000 is not saved, and the item's old entry is still dropped, so a finished
     * item leaves the list.
     */
    static void savePos(Context c, Item it, long pos, long len) {
        JSONArray a = arr(c, "cont");
        JSONArray out = new JSONArray();
        try {
            // se guarda pasados 30 s y antes del 94% de la duracion
            if (pos > 30000 && (len <= 0 || pos < len * 0.94)) {
                JSONObject o = new JSONObject();
                o.put("k", it.kind);
                o.put("id", it.id);
                o.put("name", it.name);
                // Episodes with a cover store the cover as their icon.
                o.put("icon", it.kind.equals("episode") && !it.cover.isEmpty() ? it.cover : it.icon);
                o.put("ext", it.ext);
                o.put("pos", pos);
                o.put("len", len);
                o.put("sid", it.sid);
                o.put("sname", it.sname);
                o.put("season", it.season);
                o.put("episode", it.episode);
                out.put(o);
            }
            // The cap of 20 includes the new entry; older entries for the same kind and id are
            // skipped.
            for (int i = 0; i < a.length() && out.length() < 20; i++) {
                JSONObject o = a.optJSONObject(i);
                if (o != null && (!it.kind.equals(o.optString("k")) || !it.id.equals(o.optString("id")))) out.put(o);
            }
        } catch (Exception e) {}
        put(c, "cont", out.toString());
    }
    /**
     * Keeps the stored order, newest first. cover is copied from icon, and ext defaults to "mp4".
     */
    static List<Item> continueList(Context c) {
        List<Item> list = new ArrayList<>();
        JSONArray a = arr(c, "cont");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            Item it = new Item();
            it.kind = o.optString("k");
            it.id = o.optString("id");
            it.name = o.optString("name");
            it.icon = o.optString("icon");
            it.cover = it.icon;
            it.ext = o.optString("ext", "mp4");
            it.pos = o.optLong("pos");
            it.len = o.optLong("len");
            it.seguir = true;
            it.sid = o.optString("sid");
            it.sname = o.optString("sname");
            it.season = o.optInt("season");
            it.episode = o.optInt("episode");
            list.add(it);
        }
        return list;
    }
    /**
     * Because the list is newest-first, the first match is the most recently saved episode of that
     * series.
     */
    static Item lastEpisode(Context c, String sid) { // ultimo episodio visto de la serie
        for (Item it : continueList(c)) {
            if ("episode".equals(it.kind) && sid.equals(it.sid)) return it;
        }
        return null;
    }

    // ===== Favoritos y recientes =====
    static String favKey(String kind) {
        if ("movie".equals(kind)) return "favm";
        if ("series".equals(kind)) return "favser";
        return "favs";
    }
    static boolean canFav(Item it) {
        return it != null && ("live".equals(it.kind) || "movie".equals(it.kind) || "series".equals(it.kind));
    }
    static List<String> favs(Context c) { return favs(c, "live"); }
    static List<String> favs(Context c, String kind) {
        List<String> list = new ArrayList<>();
        JSONArray a = arr(c, favKey(kind));
        for (int i = 0; i < a.length(); i++) list.add(a.optString(i));
        return list;
    }
    /**
     * Removes every copy of the id if present; otherwise appends it at the end.
     */
    static boolean toggleFav(Context c, Item it) { // devuelve true si quedo como favorito
        String key = favKey(it.kind);
        JSONArray a = arr(c, key);
        JSONArray out = new JSONArray();
        boolean estaba = false;
        for (int i = 0; i < a.length(); i++) {
            String id = a.optString(i);
            if (id.equals(it.id)) estaba = true;
            else out.put(id);
        }
        if (!estaba) out.put(it.id);
        put(c, key, out.toString());
        return !estaba;
    }
    /**
     * The new id goes first, then up to 14 older ids without repeats. Items for which Data.isAdult
     * returns true are skipped entirely.
     */
    static void addRecent(Context c, Item it) { // hasta 15, el mas nuevo primero; adultos no se guardan
        if (Data.isAdult(it)) return;
        JSONArray a = arr(c, "recent");
        JSONArray out = new JSONArray();
        out.put(it.id);
        for (int i = 0; i < a.length() && out.length() < 15; i++) {
            String id = a.optString(i);
            if (!id.equals(it.id)) out.put(id);
        }
        put(c, "recent", out.toString());
    }
    static List<String> recent(Context c) {
        List<String> list = new ArrayList<>();
        JSONArray a = arr(c, "recent");
        for (int i = 0; i < a.length(); i++) list.add(a.optString(i));
        return list;
    }
    /**
     * A UUID without dashes gives 32 hex characters; it is stored once and reused after that.
     */
    static String dev(Context c) { // id del equipo, se genera una vez
        String d = get(c, "dev");
        if (d.isEmpty()) {
            d = UUID.randomUUID().toString().replace("-", "");
            put(c, "dev", d);
        }
        return d;
    }

    /**
     * Clears only the token; "pwe" and the catalog are kept.
     */
    static void logout(Context c) { sp(c).edit().putString("tok","").apply(); Data.clear(); }   // conserva la password (recordada)
    /**
     * Also clears the stored password and "vence", then drops the catalog and the loaded data.
     */
    static void logoutFull(Context c) { sp(c).edit().putString("tok","").putString("pwe","").putString("vence","").apply(); Data.borrarCatalogo(c); Data.clear(); }   // saca TODO
}
