package com.alnolor.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Actualizador propio: lee el json de actualización (Prefs.UPDATE_URL) y compara versionCode. */
final class Updater {
    private Updater() {}

    static AlertDialog shown;
    // instalación lista: si ya se descargó, un segundo toque NO baja todo de nuevo sino que instala directo
    static File ready;
    static String readyUrl = "";
    static boolean downloading;
    // momento del último chequeo, para frenar los re-chequeos
    static long lastCheck;
    // hay una actualización obligatoria anunciada y todavía sin instalar
    static boolean pendingForce;

    static int myCode(Activity a) {
        try {
            return a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Arranque / volver a la pantalla de descanso. */
    static void check(Activity a) {
        lastCheck = System.currentTimeMillis();
        run(a, false);
    }

    /** Al dar "atras": re-chequea con freno (5 s si hay un force pendiente, si no 6 h). */
    static void recheck(Activity a) {
        boolean freno = pendingForce
                ? System.currentTimeMillis() - lastCheck > 5000L      // instalacion pendiente: insistir
                : System.currentTimeMillis() - lastCheck > 6 * 3600 * 1000L;
        if (freno) check(a);
    }

    /** Botón "Buscar actualización" desde el menú (siempre muestra resultado). */
    static void checkNow(Activity a) {
        run(a, true);
    }

    /** Saliendo de la actividad: cerrar el aviso de actualizacion que le pertenece y
     *  habilitar un nuevo chequeo al volver. */
    static void leaving(Activity a) {
        if (shown == null || shown.getOwnerActivity() != a) return;
        try { shown.dismiss(); } catch (Exception ignored) {}
        shown = null;
        lastCheck = 0;
    }

    /** Chequeo acotado para la puerta inicial: si hay una version forzada se muestra el aviso
     *  y no se sigue; si no, o sin respuesta en 3.5s, se ejecuta "then". */
    static void gate(Activity a, Runnable then) {
        final boolean[] done = {false};
        Runnable go = () -> {
            if (done[0] || a.isFinishing()) return;
            done[0] = true;
            then.run();
        };
        Api.UI.postDelayed(go, 3500);
        lastCheck = System.currentTimeMillis();
        // el parametro "t" cambia cada 10 minutos para no leer una copia vieja del cache
        Api.panel(a, Prefs.UPDATE_URL + "?t=" + (System.currentTimeMillis() / 600000L),
                null, new Api.Cb() {
            @Override
            public void ok(Object o) {
                if (a.isFinishing()) return;
                JSONObject j = o instanceof JSONObject ? (JSONObject) o : null;
                // una respuesta que llega despues del tiempo limite ya no toma la puerta
                if (j != null && !done[0] && Updater.forced(a, j)
                        && j.optInt("code") > Updater.myCode(a) && !Item.s(j, "url").isEmpty()) {
                    done[0] = true;
                    Api.UI.removeCallbacks(go);
                    Updater.show(a, j, false);
                    return;
                }
                Api.UI.removeCallbacks(go);
                go.run();
            }
            @Override
            public void err(int code) {
                Api.UI.removeCallbacks(go);
                go.run();
            }
        });
    }

    static void run(Activity a, boolean manual) {
        Api.panel(a, Prefs.UPDATE_URL + "?t=" + (System.currentTimeMillis() / 600000L),
                null, new Api.Cb() {
            @Override public void ok(Object o) {
                if (a.isFinishing() || !(o instanceof JSONObject)) return;
                JSONObject j = (JSONObject) o;
                int code = j.optInt("code");
                String url = Item.s(j, "url");
                if (code > myCode(a) && !url.isEmpty()) {
                    // en el chequeo automatico solo se anuncian las forzadas; las demas, a mano
                    if (manual || forced(a, j)) show(a, j, manual);
                } else if (manual) {
                    Toast.makeText(a, "Ya tienes la última versión", Toast.LENGTH_SHORT).show();
                }
            }
            @Override public void err(int code) {
                if (manual) Toast.makeText(a, "No se pudo buscar actualizaciones", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Actualización obligatoria: "force", o "force_debiles" en aparatos viejos o livianos. */
    static boolean forced(Context c, JSONObject j) {
        // una version que ya llega a "force_hasta" no se fuerza
        int hasta = j.optInt("force_hasta", 0);
        if (hasta > 0 && c instanceof Activity && myCode((Activity) c) >= hasta) return false;
        return j.optBoolean("force")
                || (j.optBoolean("force_debiles") && (Build.VERSION.SDK_INT < 28 || Prefs.liviano(c)));
    }

    static void show(Activity a, JSONObject j, boolean manual) {
        final String url = elegirUrl(j);
        boolean forced = forced(a, j);
        // no acumular cuadros: si ya hay uno vivo en una actividad activa, el chequeo automatico no
        // muestra otro; si su actividad murio, o es un chequeo manual, se cierra y se reemplaza
        if (shown != null && shown.isShowing()) {
            Activity own = shown.getOwnerActivity();
            if (!manual && own != null && !own.isFinishing() && !own.isDestroyed()) return;
            try { shown.dismiss(); } catch (Exception ignored) {}
            shown = null;
        }
        AlertDialog.Builder b = new AlertDialog.Builder(a)
                .setTitle(forced ? "Hay que actualizar la app" : "Hay una versión nueva")
                .setMessage(forced ? "Tocá Actualizar. Cuando termine, tocá Instalar."
                        : "Versión " + Item.s(j, "name")
                        + (Item.s(j, "notes").isEmpty() ? "" : "\n\n" + Item.s(j, "notes")))
                .setPositiveButton("Actualizar", (d, w) -> download(a, url));
        if (forced) {
            // no descartable
            b.setCancelable(false);
            pendingForce = true;
        } else b.setNegativeButton("Ahora no", null);
        shown = b.show();
        // el boton positivo no cierra el cuadro: muestra el avance de la descarga
        Button positive = shown.getButton(AlertDialog.BUTTON_POSITIVE);
        if (positive != null) {
            positive.setOnClickListener(v -> download(a, url, positive));
        }
    }

    static void download(Activity a, String url) { download(a, url, null); }

    /** URL del APK segun el chip del aparato (url64 / url32); si el json no la publica,
     *  se usa "url". */
    static String elegirUrl(JSONObject j) {
        String abi = (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0)
                ? Build.SUPPORTED_ABIS[0] : "";
        String pick = "";
        if (abi.startsWith("arm64")) pick = Item.s(j, "url64");
        else if (abi.startsWith("armeabi")) pick = Item.s(j, "url32");
        return pick.isEmpty() ? Item.s(j, "url") : pick;
    }

    /** Descarga con permiso de instalación + instalador. btn != null: feedback en el botón. */
    static void download(Activity a, String url, Button btn) {
        if (downloading) return;
        // ya se descargó esta misma versión: instala directo, no vuelve a bajar
        if (ready != null && url.equals(readyUrl) && ready.exists() && ready.length() > 0) {
            install(a, ready);
            return;
        }
        // Android 8+: hace falta permiso por app para instalar. Se abre esa pantalla y, si el
        // aparato no la tiene, queda en el log.
        if (Build.VERSION.SDK_INT >= 26
                && !a.getPackageManager().canRequestPackageInstalls()) {
            boolean abrio = false;
            try {
                a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + a.getPackageName())));
                abrio = true;
            } catch (Exception e) {
                try { a.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS)); abrio = true; }
                catch (Exception ignored) {}
                App.aviso(a, "ACTUALIZACION: el aparato no tiene la pantalla de permiso para instalar apps");
            }
            if (abrio) {
                Toast.makeText(a, "Activá el permiso para esta app (Instalar apps desconocidas) y volvé",
                        Toast.LENGTH_LONG).show();
                return;
            }
        }
        // liberar espacio antes de bajar el apk
        Limpieza.propia(a);
        downloading = true;
        if (btn != null) { btn.setEnabled(false); btn.setText("Descargando…"); }
        else Toast.makeText(a, "Descargando actualización…", Toast.LENGTH_LONG).show();
        Api.EX.execute(() -> {
            File out = null;
            for (int intento = 0; intento < 3 && out == null; intento++) {
                try {
                    if (intento > 0) Thread.sleep(3000);
                    File dir = (Build.VERSION.SDK_INT >= 24)
                            ? new File(a.getCacheDir(), "upd")
                            : a.getExternalCacheDir();
                    if (dir == null) throw new Exception("sin carpeta");
                    dir.mkdirs();
                    File dest = new File(dir, "tv.apk");
                    URL u = new URL(url);
                    HttpURLConnection c = (HttpURLConnection) u.openConnection();
                    c.setConnectTimeout(15000);
                    c.setReadTimeout(60000);
                    int rc = c.getResponseCode();
                    if (rc != 200) { c.disconnect(); throw new Exception("HTTP " + rc); }
                    long total = c.getContentLength();
                    // espacio antes de bajar. Holgura 3x + 40MB; sin tamaño conocido, 200MB.
                    long libre = Limpieza.libreMB(a);
                    long necesitaMB = total > 0 ? 3 * total / (1024 * 1024) + 40 : 200;
                    if (libre >= 0 && libre < necesitaMB) {
                        c.disconnect();
                        App.aviso(a, "ACTUALIZACION: sin espacio, libres " + libre + " MB, hacen falta "
                                + necesitaMB + " MB");
                        Api.UI.post(() -> {
                            Updater.downloading = false;
                            if (btn != null) { btn.setEnabled(true); btn.setText("Reintentar"); }
                            // cartel que dice cuanto espacio falta y como liberarlo
                            new android.app.AlertDialog.Builder(a)
                                    .setTitle("Falta espacio en la tele")
                                    .setMessage("La tele tiene " + libre + " MB libres y la actualización necesita unos "
                                            + necesitaMB + " MB.\n\nDesinstalá alguna app que no uses o borrá su caché"
                                            + " (Configuración → Apps), y volvé a tocar Reintentar.")
                                    .setPositiveButton("Entendido", null).show();
                        });
                        return;
                    }
                    byte[] buf = new byte[65536];
                    long done = 0;
                    int n, pct = -1;
                    try (InputStream in = c.getInputStream(); FileOutputStream fo = new FileOutputStream(dest)) {
                        while ((n = in.read(buf)) > 0) {
                            fo.write(buf, 0, n);
                            done += n;
                            if (total > 0) {
                                int p = (int) (done * 100 / total);
                                if (btn != null && p != pct) {
                                    pct = p;
                                    Api.UI.post(() -> btn.setText(p >= 0 ? "Descargando… " + p + "%" : "Descargando…"));
                                }
                            }
                        }
                    } finally { c.disconnect(); }
                    if (total > 0 && done < total) throw new Exception("incompleta");
                    out = dest;
                } catch (Exception e) {
                    if (btn != null) Api.UI.post(() -> btn.setText("Descargando… (reintentando)"));
                }
            }
            File result = out;
            Api.UI.post(() -> {
                downloading = false;
                ready = result;
                readyUrl = url;
                if (btn != null) { btn.setEnabled(true); btn.setText(result != null ? "Instalar" : "Reintentar"); }
                if (result != null) install(a, result);
                else Toast.makeText(a, "No se pudo descargar. Revisá el wifi y tocá Reintentar.",
                        Toast.LENGTH_LONG).show();
            });
        });
    }

    /** Abre el instalador de Android; si no se puede, avisa y queda en el log. */
    static void install(Activity a, File out) {
        if ((a.isFinishing() || a.isDestroyed()) && App.top != null && !App.top.isFinishing()) {
            // la actividad que pidio la descarga ya se cerro: usar la que esta arriba
            a = App.top;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(a, "com.alnolor.app.files", out);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            out.setReadable(true, false);
            uri = Uri.fromFile(out);
        }
        i.setDataAndType(uri, "application/vnd.android.package-archive");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            a.startActivity(i);
        } catch (Exception e) {
            Toast.makeText(a, "No se pudo abrir el instalador", Toast.LENGTH_LONG).show();
            App.aviso(a, "ACTUALIZACION: no se pudo abrir el instalador ("
                    + e.getClass().getSimpleName() + ")");
        }
    }
}
