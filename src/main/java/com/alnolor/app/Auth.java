package com.alnolor.app;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

// Auth: login, revalidación del token y recuperación del endpoint principal.
final class Auth {
    private Auth(){}

    // Un intento de login contra el endpoint activo. Devuelve 200 si fue bien o el
    // código de error (0 = fallo de red/parseo, 502 = respuesta sin token, 401 =
    // credenciales rechazadas).
    static int attempt(Context ctx, String u, String password) {
        try {
            if (Prefs.direct(ctx)) {
                // Modo directo (xui): éxito = user_info.auth == "1".
                Object xr = Api.fetchJson(Prefs.api(ctx, ""), null);
                JSONObject ui = xr instanceof JSONObject ? ((JSONObject) xr).optJSONObject("user_info") : null;
                if (ui == null || !"1".equals(Item.s(ui, "auth"))) return 401;
                guardarVence(ctx, u, ui);
                // Direct mode stores the fixed token "xui" instead of a server token. "skew" and
                // "tokfor" are left as they were.
                Prefs.put(ctx, "tok", "xui");
                return 200;
            }
            String d = Prefs.active(ctx); // principal, o backup si se hizo failover
            JSONObject body = new JSONObject();
            body.put("u", u); body.put("p", password);
            body.put("k", Prefs.newKey(ctx));
            Object r = Api.fetchJson(d + "/tvapi/login", body.toString());
            String tk = r instanceof JSONObject ? Item.s((JSONObject) r, "token") : "";
            // Anything other than a JSON object with a non-empty "token", including other JSON
            // shapes, ends here as 502.
            if (tk.isEmpty()) return 502; // respuesta sin token
            guardarVence(ctx, u, ((JSONObject) r).optJSONObject("user_info"));
            // desfase con la hora del servidor
            long n = Item.num(Item.s((JSONObject) r, "now"));
            // Stores the server clock minus local epoch seconds. For example, now=1000 and
            // local=990 stores "10". A "now" of 0 or less stores "0".
            Prefs.put(ctx, "skew", n > 0 ? String.valueOf(n - System.currentTimeMillis()/1000) : "0");
            Prefs.put(ctx, "tok", tk);
            // Records which endpoint issued the token. After a failover, d is the backup.
            Prefs.put(ctx, "tokfor", d);
            return 200;
        } catch (Api.HttpError e) {
            // 400, 404 y 426 se informan como credenciales rechazadas.
            if (e.code == 400 || e.code == 404 || e.code == 426) return 401;
            // Other HTTP codes pass through unchanged, so the 5xx check in login can trigger
            // failover.
            return e.code;
        } catch (Exception e) { return 0; }
    }

    // Guarda exp_date como "usuario|epoch" (0 si no se puede leer).
    static void guardarVence(Context ctx, String u, JSONObject ui) {
        // A null user_info keeps any earlier "vence".
        if (ui == null) return;
        long exp = 0;
        // A missing or non-numeric exp_date leaves 0. For example, "123" for user u1 stores
        // "u1|123".
        try { exp = Long.parseLong(String.valueOf(ui.opt("exp_date")).trim()); } catch (Exception e) {}
        Prefs.put(ctx, "vence", u + "|" + exp);
    }

    // ¿Responde el servidor principal? Toda respuesta <500 cuenta como vivo,
    // incluido un 401 de credenciales.
    static boolean primaryAlive(Context ctx) {
        HttpURLConnection c = null;
        try {
            String probe = "xui".equals(Prefs.get(ctx, "mode"))
                    ? "/player_api.php"
                    : "/tvapi/ping";
            c = (HttpURLConnection) new URL(Prefs.server(ctx) + probe).openConnection();
            c.setConnectTimeout(8000); c.setReadTimeout(8000);
            int code = c.getResponseCode(); // una conexión rota salta al catch y da false
            // code > 0 rejects the -1 that HttpURLConnection returns when the reply is not valid
            // HTTP.
            return code > 0 && code < 500;
        } catch (Exception e) { return false; }
        finally { if (c != null) c.disconnect(); }
    }

    // Con recuperación automática, vuelve al principal si responde; luego revalida la sesión.
    static void maybeRecover(Context ctx) {
        if ("auto".equals(Prefs.get(ctx, "onfb")) && primaryAlive(ctx)) Prefs.recover(ctx);
        ensure(ctx); // hace el login si el token venció o no hay
    }

    // Revalida el token (login fresco si venció o no hay). true si se puede seguir.
    // attempt hace red en este mismo hilo: llamar fuera del UI thread.
    static boolean ensure(Context ctx) {
        if (Prefs.tokValid(ctx)) return true;
        String u = Prefs.user(ctx), p = Prefs.pw(ctx);
        // An empty stored user or password fails without touching the network.
        return !u.isEmpty() && !p.isEmpty() && attempt(ctx, u, p) == 200;
    }

    // Login desde el formulario: guarda usuario/clave y prueba en segundo plano.
    // Si falla por red o 5xx y hay failover disponible, cambia al backup y reintenta una vez.
    static void login(Context ctx, String u, String password, Cb cb) {
        // Uses the application context so the background task does not hold the caller's Activity.
        ctx = ctx.getApplicationContext();
        Prefs.put(ctx, "user", u);
        Prefs.setPw(ctx, password);
        final Context actx = ctx;
        Api.EX.execute(() -> {
            int code = attempt(actx, u, password);
            // Failover happens only on 0 or 5xx, and only once. 401 and other 4xx results are
            // final.
            if ((code==0 || code>=500) && Prefs.canFailover(actx)) {
                Prefs.failover(actx);
                code = attempt(actx, u, password);
            }
            final int fic = code;
            // The callback runs on the UI handler, so cb may update views.
            Api.UI.post(() -> {
                if (fic == 200) cb.ok(); else cb.err(fic);
            });
        });
    }
    interface Cb { void err(int code); void ok(); }
}
