package com.alnolor.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import org.json.JSONObject;

// Comunicación del equipo con el panel: pide y aplica la configuración y manda el latido.
final class Device {
    private Device() {
    }

    // Versión del APK instalado.
    static String version(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    // Fabricante y modelo del equipo.
    static String model() {
        return (Build.MANUFACTURER + " " + Build.MODEL).trim();
    }

    /**
     * Requests the config for this device, user and APK version. The settings are applied only
     * when the reply is a JSON object. The done callback runs after both success and error, so the
     * caller always continues.
     */
    static void config(Context context, Runnable done) {
        Context app = context.getApplicationContext();
        String path = Prefs.CONFIG_URL + "?d=" + Uri.encode(Prefs.dev(app)) + "&u=" + Uri.encode(Prefs.user(app))
                + "&v=" + Uri.encode(version(app));
        Api.panel(app, path, null, new Api.Cb() {
            @Override
            public void ok(Object data) {
                if (data instanceof JSONObject) {
                    apply(app, (JSONObject) data);
                }
                if (done != null) {
                    done.run();
                }
            }

            @Override
            public void err(int code) {
                if (done != null) {
                    done.run();
                }
            }
        });
    }

    // Latido al panel con el estado del equipo. Sin emparejar aún, no manda nada.
    static void hb(Context context, String power) {
        Context app = context.getApplicationContext();
        // An empty token means the device is not paired yet, so no heartbeat is sent.
        if (Prefs.tok(app).isEmpty()) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("d", Prefs.dev(app));
            body.put("u", Prefs.user(app));
            body.put("m", model());
            body.put("a", Build.VERSION.RELEASE);
            body.put("v", version(app));
            body.put("w", power == null ? "" : power);
            // Modo de reproducción, perfil, VLC y decodificación por software.
            body.put("mo", Prefs.modeLabel(app) + " · " + Prefs.perfilName(Prefs.perfil(app)) + (Prefs.vlc(app) ? " (VLC)" : "") + (Prefs.swDec(app) ? " · software" : ""));
            // Perfil y si el equipo es un televisor (leanback).
            body.put("pf", Prefs.perfil(app));
            body.put("tv", app.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK));
        } catch (Exception e) {
        }
        Api.panel(app, Prefs.HB_URL, body.toString(), new Api.Cb() {
            @Override
            public void ok(Object d) {
                if (d instanceof JSONObject) {
                    // This overwrites the value stored by apply(). A reply without "blocked"
                    // stores an empty string, which clears the block.
                    Prefs.put(app, "blocked", Item.s((JSONObject) d, "blocked"));
                    Restart.check(app, Item.s((JSONObject) d, "restart")); // ¿mandó el panel reiniciarme?
                }
            }

            @Override
            public void err(int code) {
            }
        });
    }

    static boolean url(String value) {
        return value.startsWith("https://") || value.startsWith("http://");
    }

    static void apply(Context context, JSONObject o) {
        // Servidor principal y su modo: solo se toman si vienen como URL absoluta.
        String server = Item.s(o, "server");
        String mode = Item.s(o, "mode");
        // Any mode other than "xui", including a missing one, is stored as "lb5".
        String modo = "xui".equals(mode) ? "xui" : "lb5";
        String fallback = Item.s(o, "fallback"); // servidor de respaldo, si lo hay
        // If the server is not an absolute URL, the previous server and mode stay as they were.
        if (url(server)) {
            // A change of mode alone, with the same server, also clears the catalog.
            if (!server.equals(Prefs.get(context, "server")) || !modo.equals(Prefs.get(context, "mode"))) {
                Data.borrarCatalogo(context); // cambia el servidor: el catálogo guardado ya no corresponde
            }
            Prefs.put(context, "server", server);
            Prefs.put(context, "mode", modo);
        }
        // Servidor de emergencia: si no viene una URL válida queda vacío.
        Prefs.put(context, "fb", url(fallback) ? fallback : "");
        Prefs.put(context, "fbmode", "xui".equals(Item.s(o, "fbmode")) ? "xui" : "lb5");

        // Forzado desde el panel: solo si existe un servidor de emergencia se pasa a él. Cuando el panel
        // deja de forzarlo, se vuelve al servidor principal.
        boolean force = "1".equals(Item.s(o, "force"));
        // Read before the branch writes "onfb", so the check below sees the previous state.
        String onfb = Prefs.get(context, "onfb");
        if (force && !Prefs.fb(context).isEmpty()) {
            Prefs.put(context, "onfb", "force");
        } else if ("force".equals(onfb)) {
            Prefs.recover(context); // el panel lo soltó: volvemos al servidor de arriba
        }
        Prefs.put(context, "hotel", Item.s(o, "name"));
        Prefs.put(context, "logo", abs(context, Item.s(o, "logo")));
        Prefs.put(context, "bg", abs(context, Item.s(o, "bg")));
        Prefs.put(context, "welcome", Item.s(o, "welcome"));
        // Any "pair" key enables codes, whatever its value, even null.
        Prefs.put(context, "codes", !o.has("pair") ? "" : "1"); // emparejar por código si el panel manda "pair"
        Prefs.put(context, "welcome_en", Item.s(o, "welcome_en"));
        Prefs.put(context, "welcome_pt", Item.s(o, "welcome_pt"));
        // Aviso del panel: el texto que el operador escriba (vacío = sin aviso).
        Prefs.put(context, "notice", Item.s(o, "notice"));
        // Aviso de bloqueo del panel.
        Prefs.put(context, "blocked", Item.s(o, "blocked"));
        // Ajustes por modelo (paquete "tune" del panel). Con cada número de "reset" nuevo se borran una
        // sola vez los interruptores guardados en el equipo.
        JSONObject tune = o.optJSONObject("tune");
        String reset = tune == null ? "" : tune.optString("reset", "");
        // An empty reset never clears anything. The same reset sent again clears only once,
        // because it is compared with "tune_reset".
        if (!reset.isEmpty() && !reset.equals(Prefs.get(context, "tune_reset"))) {
            String[] chiches = new String[]{"compat", "tsplain", "swd", "drift", "livehls", "sw_no", "swd_sus", "compat_fail", "engine"};
            for (String chiche : chiches) Prefs.put(context, chiche, "");
            Prefs.put(context, "tune_reset", reset);
        }
        // Stored on every config, even when the reset did not change.
        Prefs.put(context, "tune", tune == null ? "" : tune.toString());
        // Parámetros del panel (vacío si no vienen).
        JSONObject params = o.optJSONObject("params");
        Prefs.put(context, "params", params == null ? "" : params.toString());
        // Pedido de diagnóstico del panel.
        Prefs.put(context, "diag_req", Item.s(o, "diag"));
    }

    // Convierte una ruta relativa ("/...") en URL completa del panel elegido en "pidx" (el primero si el
    // índice no vale). Devuelve vacío si no queda una URL.
    static String abs(Context context, String v) {
        // Only values starting with "/" get a panel prefix. For example, "/img/logo.png" with pidx
        // "1" becomes PANELS[1] + "/img/logo.png". A value like "logo.png" is returned as "". v
        // must not be null.
        if (v.startsWith("/")) {
            int idx = 0;
            try {
                // An unparseable or missing pidx falls back to 0.
                idx = Integer.parseInt(Prefs.get(context, "pidx"));
            } catch (Exception ignore) {
            }
            if (idx < 0 || idx >= Prefs.PANELS.length) {
                idx = 0;
            }
            v = Prefs.PANELS[idx] + v;
        }
        return url(v) ? v : "";
    }
}
