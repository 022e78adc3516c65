package com.alnolor.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Frees storage: the app's own cache and downloaded updates, and, once the permission is given,
 *  the old installers left in Downloads. */
final class Limpieza {
    /**
     * Not meant to be instantiated; every member is static.
     */
    private Limpieza() {}

    /** Free space, in megabytes (-1 when this device will not say). */
    static long libreMB(Context ctx) {
        try {
            // Integer division rounds down: 1,572,864 free bytes give 1 MB. Any failure reading
            // the figure yields -1.
            return new StatFs(ctx.getFilesDir().getPath()).getAvailableBytes() / (1024 * 1024);
        } catch (Exception e) { return -1; }
    }

    /** Deletes a file, or a folder with everything inside it; returns the bytes taken back. */
    static long borrar(File f) {
        // A null or missing path counts as zero bytes, so callers may pass paths that were never
        // created.
        if (f == null || !f.exists()) return 0;
        long total = 0;
        if (f.isDirectory()) {
            // Children go first because File.delete leaves a non-empty folder in place. A null
            // listing, from an I/O error or no access, skips the contents.
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) total += borrar(k);
        } else total = f.length();
        f.delete();
        return total;
    }

    /** Deletes what the app keeps for itself: downloaded updates, the APKs in the external cache
     *  and the rest of the cache. Returns the megabytes freed. */
    static long propia(Context ctx) {
        // "upd" is taken first and skipped by the cache loop below, so its bytes are counted once.
        long total = borrar(new File(ctx.getCacheDir(), "upd"));
        // The external cache is null when shared storage is unavailable. Only .apk files are
        // removed from it.
        File ext = ctx.getExternalCacheDir();
        if (ext != null) for (File f : ext.listFiles() != null ? ext.listFiles() : new File[0])
            if (f.getName().endsWith(".apk")) total += borrar(f);
        for (File f : ctx.getCacheDir().listFiles() != null ? ctx.getCacheDir().listFiles() : new File[0])
            if (!f.getName().equals("upd")) total += borrar(f);
        // Bytes are summed before a single conversion, so small files still add up. Three files of
        // 614,400 bytes total 1,843,200, which is 1 MB; converting each file alone would give 0.
        return total / (1024 * 1024);
    }

    /** The installers sit in Downloads, in folders with all sorts of names: only the files that look
     *  like installers are taken, at the root and two levels down from there. */
    static List<File> instaladores() {
        List<File> out = new ArrayList<>();
        try {
            buscar(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), out, 0);
        } catch (Exception ignored) {}
        return out;
    }

    private static void buscar(File dir, List<File> out, int deep) {
        File[] kids = dir == null ? null : dir.listFiles();
        if (kids == null) return;
        for (File f : kids) {
            // Depth 0 is Downloads itself, so files match there and in folders one and two levels
            // down; folders at depth 2 are not entered. Names are lowered with Locale.US so the
            // device language does not change the match. The whole name must fit: "TV Hotel 2.apk"
            // matches and "mytv.apk" does not.
            if (f.isDirectory() && deep < 2) buscar(f, out, deep + 1);
            else if (f.isFile() && f.getName().toLowerCase(Locale.US).matches("tv.*\\.apk")) out.add(f);
        }
    }

    /** Whether files that are not the app's own may be deleted. */
    static boolean puedeDescargas(Context ctx) {
        // From API 30 other apps' files need the all-files-access grant; below that, the runtime
        // write permission.
        if (Build.VERSION.SDK_INT >= 30) return Environment.isExternalStorageManager();
        return ctx.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Releases as much as this device allows: the app's own files always, and every installer that
     *  was left in Downloads once the right for those is given. */
    static void liberar(Activity a) {
        // The app's own files go first and unconditionally, so every message below can report what
        // was already freed.
        long ownMB = propia(a);
        try { Glide.get(a).clearMemory(); } catch (Exception ignored) {}
        // Nothing resumes once the right is granted: the user taps again, and the next call checks
        // anew.
        if (!puedeDescargas(a)) {
            new AlertDialog.Builder(a).setTitle("Liberar espacio")
                    .setMessage("Ya borramos los archivos que la app tenía guardados ("
                            + ownMB + " MB). Libres ahora: " + libreMB(a) + " MB.\n\n"
                            + "También podemos borrar los instaladores viejos de la app que "
                            + "quedaron en Descargas (por ejemplo, los que bajó Downloader). "
                            + "Para eso Android pide un permiso: activalo para esta app y "
                            + "volvé a tocar \"Liberar espacio\".")
                    .setPositiveButton("Dar permiso", (dl, w) -> pedirPermiso(a))
                    .setNegativeButton("Ahora no", null).show();
            return;
        }
        List<File> sobras = instaladores();
        long hechoMB = 0;
        // Sizes are read before any deletion, for the figure shown in the question.
        for (File f : sobras) hechoMB += f.length();
        if (sobras.isEmpty()) {
            Toast.makeText(a, "Listo. Liberados " + ownMB + " MB. Libres: "
                    + libreMB(a) + " MB", Toast.LENGTH_LONG).show();
            return;
        }
        long mb = hechoMB / (1024 * 1024);
        new AlertDialog.Builder(a).setTitle("Liberar espacio")
                .setMessage("Encontramos " + sobras.size()
                        + " instalador(es) viejo(s) de la app en Descargas (" + mb + " MB). "
                        + "¿Los borramos?")
                .setPositiveButton("Borrar", (dl, w) -> {
                    // This deletes the list found when the dialog opened; a file already gone
                    // counts as zero.
                    for (File f : sobras) borrar(f);
                    Toast.makeText(a, "Listo. Libres: " + libreMB(a) + " MB",
                            Toast.LENGTH_LONG).show();
                })
                .setNegativeButton("No", null).show();
    }

    static void pedirPermiso(Activity a) {
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                try {
                    // The per-app settings screen is tried first, then the general all-files list.
                    // If both are missing, the toast below is shown.
                    a.startActivity(new Intent(
                            android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                            Uri.parse("package:" + a.getPackageName())));
                } catch (Exception e) {
                    a.startActivity(new Intent(android.provider.Settings
                            .ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                }
            } else {
                // The result is not read here; the next call to liberar checks the permission
                // again.
                a.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 87);
            }
        } catch (Exception e) {
            Toast.makeText(a, "Esta tele no tiene la pantalla de ese permiso", Toast.LENGTH_LONG).show();
        }
    }
}
