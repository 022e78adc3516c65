package com.alnolor.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;

import org.json.JSONObject;

public class App extends Application {
    // Activity que está en primer plano, o null si estamos en segundo plano.
    // Lo usa el vigilante de traba para avisar solo con una actividad visible.
    static Activity top;

    // Con la memoria apretada (salvo el aviso de UI oculta) y en equipos
    // chicos, suelta las listas que no están abiertas.
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        try { Glide.get(this).trimMemory(level); } catch (Exception ignored) {}
        // TRIM_MEMORY_UI_HIDDEN is numerically above TRIM_MEMORY_RUNNING_LOW, so it has to be
        // excluded by name. Merely hiding the UI keeps the lists.
        if (level >= TRIM_MEMORY_RUNNING_LOW && level != TRIM_MEMORY_UI_HIDDEN) {
            if (Prefs.chico(this)) {
                try { Data.soltarOtras(Data.abierta); } catch (Exception ignored) {}
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try { Glide.get(this).clearMemory(); } catch (Exception ignored) {}
        // Unlike onTrimMemory, this releases the other lists on any device, not only on small
        // ones.
        try { Data.soltarOtras(Data.abierta); } catch (Exception ignored) {}
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // En equipos livianos achicamos la caché de imágenes.
        if (Prefs.liviano(this)) {
            try { Glide.get(this).setMemoryCategory(MemoryCategory.LOW); } catch (Exception ignored) {}
        }
        // Al cambiar de versión se limpia en segundo plano lo que dejó la anterior.
        try {
            // A null versionName throws here and is swallowed, so cleanup is skipped.
            String ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (!ver.equals(Prefs.get(this, "limpia_ver"))) {
                new Thread(() -> Limpieza.propia(App.this), "limpieza").start();
                // Stored right after the thread starts, so cleanup runs once per version even if
                // it never finishes.
                Prefs.put(this, "limpia_ver", ver);
            }
        } catch (Exception ignored) {}
        // Marcar la actividad en primer plano para el vigilante de traba.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity a) {
                top = a;
                Restart.onResume(a);
                // Flag de vida: si el proceso muere en primer plano queda
                // prendido y el próximo arranque lo avisa.
                Prefs.put(a, "fg", "1");
            }
            // Clearing fg on pause keeps a process killed in the background from being reported as
            // a death.
            @Override public void onActivityPaused(Activity a) { if (top == a) top = null; Prefs.put(a, "fg", ""); }
            @Override public void onActivityCreated(Activity a, Bundle s) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle s) {}
            @Override public void onActivityDestroyed(Activity a) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
        });

        // === AUTO-DIAGNÓSTICO: vigilante de traba + captura de cierre ===
        // 1) vigilante: si el main thread queda trabado 5s o más con una
        // actividad visible, avisa a /api/hb con el stack y la memoria.
        // 2) handler global: ante una excepción sin atrapar, avisa antes de
        // morir. MUERTE SILENCIOSA: si el flag "fg" quedó prendido del arranque
        // anterior, avisa con el motivo que informa el sistema.
        String motivo = motivoMuerte(this);
        // motivoMuerte() runs above on every start, before this check, because it also stores this
        // boot's time for the next comparison.
        if ("1".equals(Prefs.get(this, "fg"))) {
            // Cleared before sending, so the same death is reported only once even if this start
            // dies too.
            Prefs.put(this, "fg", "");
            String viendo = Prefs.get(this, "viendo");
            if (viendo.length() > 40) viendo = viendo.substring(0, 40);
            aviso(this, "MUERTE: " + motivo + Prefs.get(this, "ultima")
                    + (viendo.isEmpty() ? "" : " | " + viendo) + " | " + memoria(this));
        }
        vigilante(this);
        // The previous handler is kept and called last, so its own handling still runs after the
        // report.
        Thread.UncaughtExceptionHandler antes = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((th, ex) -> {
            try {
                Throwable causa = ex;
                while (causa.getCause() != null && causa.getCause() != causa) causa = causa.getCause();
                StackTraceElement[] st = causa.getStackTrace();
                StackTraceElement donde = null;
                for (StackTraceElement el : st) {
                    // Takes the first frame from the app's own package, so the report points at
                    // app code rather than framework code.
                    if (el.getClassName().startsWith("com.alnolor")) { donde = el; break; }
                }
                String w = "CIERRE: " + causa.getClass().getSimpleName() + ": " + causa.getMessage()
                        + (donde == null ? "" : " @" + donde.getFileName() + ":" + donde.getLineNumber());
                JSONObject ev = new JSONObject();
                ev.put("d", Prefs.dev(this));
                ev.put("u", Prefs.user(this));
                ev.put("m", (Build.MANUFACTURER + " " + Build.MODEL).trim());
                ev.put("a", Build.VERSION.RELEASE);
                ev.put("v", Device.version(this));
                ev.put("w", w.length() > 160 ? w.substring(0, 160) : w);
                ev.put("tv", getPackageManager().hasSystemFeature("android.software.leanback"));
                // Sent on its own thread, and join waits at most 4 s so a dead network cannot hold
                // back the previous handler. Unlike aviso(), there is no token check.
                Thread t = new Thread(() -> {
                    for (String p : Prefs.PANELS) {
                        try { Api.fetchJson(p + Prefs.HB_URL, ev.toString()); return; }
                        catch (Throwable ignore) {}
                    }
                });
                t.start();
                t.join(4000);
            } catch (Throwable ignore) {}
            if (antes != null) antes.uncaughtException(th, ex);
        });
    }

    // Motivo de la muerte anterior: marca [reinicio] si cambió la hora de
    // arranque del equipo y, en Android 11+, agrega el último motivo de salida
    // que guarda el sistema con los minutos que pasaron.
    static String motivoMuerte(Context ctx) {
        StringBuilder s = new StringBuilder();
        try {
            // Wall clock minus time since boot gives the boot moment. A shift of more than 120000
            // ms (2 min) from the stored value means a reboot or a clock change. Nothing is stored
            // on the first run, so that run never gets the mark.
            long reloj = System.currentTimeMillis() - android.os.SystemClock.elapsedRealtime();
            long anterior = 0;
            try { anterior = Long.parseLong(Prefs.get(ctx, "boot")); } catch (Exception ignored) {}
            Prefs.put(ctx, "boot", String.valueOf(reloj));
            if (anterior > 0 && Math.abs(reloj - anterior) > 120_000) s.append("[reinicio] ");
        } catch (Throwable ignore) {}
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            try {
                ActivityManager am = (ActivityManager) ctx.getSystemService(ACTIVITY_SERVICE);
                java.util.List<android.app.ApplicationExitInfo> hist =
                        am.getHistoricalProcessExitReasons(ctx.getPackageName(), 0, 1);
                if (hist != null && !hist.isEmpty()) {
                    android.app.ApplicationExitInfo e = hist.get(0);
                    String why;
                    switch (e.getReason()) {
                        case android.app.ApplicationExitInfo.REASON_ANR: why = "ANR"; break;
                        case android.app.ApplicationExitInfo.REASON_LOW_MEMORY: why = "MEMORIA"; break;
                        case android.app.ApplicationExitInfo.REASON_CRASH: why = "FALLA"; break;
                        case android.app.ApplicationExitInfo.REASON_SIGNALED: why = "SENAL"; break;
                        case android.app.ApplicationExitInfo.REASON_PERMISSION_CHANGE: why = "PERMISO"; break;
                        case android.app.ApplicationExitInfo.REASON_USER_REQUESTED: why = "USUARIO"; break;
                        case android.app.ApplicationExitInfo.REASON_USER_STOPPED: why = "USUARIO_FRENO"; break;
                        case android.app.ApplicationExitInfo.REASON_EXIT_SELF: why = "SALIO"; break;
                        case android.app.ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: why = "INICIO"; break;
                        case android.app.ApplicationExitInfo.REASON_DEPENDENCY_DIED: why = "DEPENDENCIA"; break;
                        case android.app.ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: why = "EXCESO"; break;
                        case android.app.ApplicationExitInfo.REASON_CRASH_NATIVE: why = "FALLA_NATIVA"; break;
                        default: why = "OTRO" + e.getReason();
                    }
                    // Whole minutes since that exit, so 150000 ms gives 2.
                    long hace = (System.currentTimeMillis() - e.getTimestamp()) / 60_000;
                    String desc = e.getDescription();
                    s.append("[").append(why).append(" hace ").append(hace).append(" min");
                    if (desc != null && !desc.isEmpty()) s.append(" ").append(desc.length() > 40 ? desc.substring(0, 40) : desc);
                    s.append("] ");
                }
            } catch (Throwable ignore) {}
        }
        return s.toString();
    }

    static String memoria(Context ctx) {
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            Runtime rt = Runtime.getRuntime();
            // >> 20 turns bytes into MB, so 2147483648 >> 20 = 2048. The memory classes are
            // already in MB.
            return "RAM " + (mi.totalMem >> 20) + "MB libre " + (mi.availMem >> 20) + "MB"
                    + " heap " + am.getMemoryClass() + "/" + am.getLargeMemoryClass() + "MB"
                    + " usado " + ((rt.totalMemory() - rt.freeMemory()) >> 20) + "MB";
        } catch (Throwable ignore) { return ""; }
    }

    // Aviso puntual a /api/hb con los datos del equipo, solo si hay token.
    // Lo usan el aviso de muerte silenciosa y el vigilante de traba.
    static void aviso(Context ctx, String w) {
        try {
            JSONObject ev = new JSONObject();
            ev.put("d", Prefs.dev(ctx));
            ev.put("u", Prefs.user(ctx));
            ev.put("m", (Build.MANUFACTURER + " " + Build.MODEL).trim());
            ev.put("a", Build.VERSION.RELEASE);
            ev.put("v", Device.version(ctx));
            ev.put("w", w.length() > 160 ? w.substring(0, 160) : w);
            ev.put("tv", ctx.getPackageManager().hasSystemFeature("android.software.leanback"));
            // The payload is built first, but nothing is sent without a token.
            if (Prefs.tok(ctx).isEmpty()) return;
            new Thread(() -> {
                // Tries the mirrors in order and stops at the first that answers 200. A non-200
                // answer throws HttpError and moves on to the next.
                for (String p : Prefs.PANELS) {
                    try { Api.fetchJson(p + Prefs.HB_URL, ev.toString()); return; }
                    catch (Throwable ignore) {}
                }
            }).start();
        } catch (Throwable ignore) {}
    }

    // Vigilante: un thread daemon que manda un ping al main thread cada segundo.
    // Si el main no responde en 5s con una actividad visible, captura el stack
    // y avisa al panel, una vez por traba.
    static void vigilante(Context ctx) {
        final Handler main = new Handler(Looper.getMainLooper());
        final java.util.concurrent.atomic.AtomicLong ultimo = new java.util.concurrent.atomic.AtomicLong(android.os.SystemClock.uptimeMillis());
        Thread vig = new Thread(() -> {
            boolean avisado = false;
            while (true) {
                // Each tick posts a timestamp update to the main thread. While the main thread is
                // blocked, the value stops advancing.
                main.post(() -> ultimo.set(android.os.SystemClock.uptimeMillis()));
                try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
                long sin = android.os.SystemClock.uptimeMillis() - ultimo.get();
                // Under 2 s the main thread is answering, which rearms the report for the next
                // hang. Between 2 and 5 s nothing changes.
                if (sin < 2000) { avisado = false; continue; }
                // Reports at 5 s or more, only while an activity is resumed, and only once per
                // hang.
                if (sin >= 5000 && !avisado && top != null) {
                    avisado = true;
                    StringBuilder w = new StringBuilder("TRABA ").append(sin / 1000).append("s: ");
                    int n = 0;
                    for (StackTraceElement el : Looper.getMainLooper().getThread().getStackTrace()) {
                        // Keeps the top frame whatever its class, plus app frames, three frames in
                        // all.
                        if (n == 0 || el.getClassName().startsWith("com.alnolor")) {
                            String c = el.getClassName();
                            w.append(c.substring(c.lastIndexOf('.') + 1)).append('.').append(el.getMethodName()).append(':').append(el.getLineNumber()).append(" < ");
                            if (++n >= 3) break;
                        }
                    }
                    aviso(ctx, w + Prefs.get(ctx, "ultima") + " | " + memoria(ctx));
                }
            }
        }, "vigilante");
        // Daemon, so this endless loop never keeps the process alive.
        vig.setDaemon(true);
        vig.start();
    }

    /**
     * Null counts as dead, so callers need no separate null check.
     */
    static boolean dead(Activity p) { return p == null || p.isFinishing() || p.isDestroyed(); }
}
