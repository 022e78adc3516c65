/*
 * Interactive host that runs the app under Robolectric on a landscape TV configuration with native
 * graphics, driven by text commands instead of assertions. run starts StartActivity and reads
 * input lines on a daemon thread into a queue. The main loop polls that queue every 40 ms and
 * advances the main looper by the real time elapsed, so timers run at wall-clock speed. After each
 * step, follow starts the activities the app asked for and drops finished ones, using stack as the
 * task. Commands are quit, wait, text, shot, long, or a key name, and print writes the screen text
 * after each one.
 */
package com.alnolor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Anfitrión para usar la app a mano (README): arranca el panel de prueba y StartActivity en una tele,
 * hace correr el looper con la hora real y lee teclas de la entrada. No corre con las pruebas.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    /**
     * Activity controllers of the task; the head is the foreground activity that top, press,
     * follow and print act on.
     */
    final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** Avisos (Toast) ya mostrados. */
    int toasts;

    @Test public void run() throws Exception {
        Stand.start();
        Stand.codecs();
        // The shadow UiModeManager reports television mode, matching the TV qualifiers in @Config.
        shadowOf((android.app.UiModeManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.UI_MODE_SERVICE)).setCurrentModeType(
                android.content.res.Configuration.UI_MODE_TYPE_TELEVISION);
        org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().setInTouchMode(false);   // control remoto, no dedo
        tele();
        stack.push(Robolectric.buildActivity(StartActivity.class).setup());
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // Lines come from the file named by the launcher.in property, or stdin by default. The
        // blocking readLine stays off the looper thread. At end of input or on error "quit" is
        // queued so the loop ends, and the daemon flag keeps this thread from holding the JVM
        // open.
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(new java.io.FileInputStream(System.getProperty("launcher.in", "/dev/stdin"))))) {
                for (String l; (l = r.readLine()) != null; ) lines.put(l);
            } catch (Exception e) { System.out.println("entrada: " + e); }
            lines.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        long last = System.currentTimeMillis();
        print();
        while (true) {
            // The 40 ms timeout keeps the looper advancing with no input; e.g. a poll returning 40
            // ms later idles the looper 40 ms.
            String l = lines.poll(40, TimeUnit.MILLISECONDS);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            // follow returns false once no activity remains, which ends the session before top or
            // print could touch an empty stack.
            if (!follow()) return;
            if (l == null) continue;
            l = l.trim();
            if (l.equals("quit")) return;
            if (l.startsWith("wait ")) {
                // "wait 1.5" gives end = now + 1500 ms; the loop sleeps 40 ms at a time, advancing
                // the looper and following navigation on each pass.
                long end = System.currentTimeMillis() + (long) (Double.parseDouble(l.substring(5)) * 1000);
                while (System.currentTimeMillis() < end) {
                    Thread.sleep(40);
                    now = System.currentTimeMillis();
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
                    last = now;
                    if (!follow()) return;
                }
            } else if (l.startsWith("text ")) {
                // Text goes only to a focused EditText in the showing dialog or the top activity;
                // otherwise the command does nothing.
                View f = focus(dialog());
                if (f instanceof EditText) ((EditText) f).setText(l.substring(5));
            } else if (l.startsWith("shot ")) shot(l.substring(5));
            else if (l.startsWith("long ")) press(l.substring(5), true);
            else if (!l.isEmpty()) press(l, false);
            // Runs what the command posted before navigation is followed and the screen is
            // printed.
            shadowOf(Looper.getMainLooper()).idle();
            if (!follow()) return;
            print();
        }
    }

    Activity top() { return stack.peek().get(); }

    /** Lo que tiene una tele y Robolectric no: almacenamiento externo, 1 GB libre y 2 GB de memoria. */
    void tele() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("sdcard");
        // With the shadow's 4096-byte blocks, 262144 blocks come to 1 GiB for the files directory.
        ShadowStatFs.registerStats(app.getFilesDir(), 262144, 262144, 262144);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // 2L << 30 is 2 GiB of total memory and 1L << 30 is 1 GiB available.
        mi.totalMem = 2L << 30;
        mi.availMem = 1L << 30;
        shadowOf(am).setMemoryInfo(mi);
        shadowOf(am).setMemoryClass(256);
    }

    /**
     * A dialog that was dismissed still is the latest one, so it only counts while showing; keys
     * then go to it instead of the activity.
     */
    Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Una tecla como la manda el sistema: a la ventana de adelante, y si nadie la usa, mueve el foco. */
    void press(String name, boolean held) {
        // The key name gets a KEYCODE_ prefix, e.g. "DPAD_UP" or "5"; an unknown name is reported
        // and the key is dropped.
        int code = KeyEvent.keyCodeFromString(name.matches("\\d") ? "KEYCODE_" + name : "KEYCODE_" + name);
        if (code == KeyEvent.KEYCODE_UNKNOWN) { System.out.println("tecla desconocida: " + name); return; }
        Dialog d = dialog();
        // La sombra de Robolectric no sigue el foco: se le informa el real, como lo ve un aparato.
        shadowOf(top()).setCurrentFocus(focus(null));
        long t = SystemClock.uptimeMillis();
        KeyEvent down = new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0);
        // used records whether the dialog or the activity handled any of the events, for the
        // fallbacks below.
        boolean used = d != null ? d.dispatchKeyEvent(down) : top().dispatchKeyEvent(down);
        // Mantenida, el reloj corre: la primera repetición llega al tiempo de pulsación larga, las demás cada 50 ms.
        if (held) for (int r = 1; r <= 8; r++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(r == 1 ? ViewConfiguration.getKeyRepeatTimeout() : ViewConfiguration.getKeyRepeatDelay()));
            KeyEvent rep = KeyEvent.changeTimeRepeat(down, SystemClock.uptimeMillis(), r, KeyEvent.FLAG_LONG_PRESS);
            used |= d != null ? d.dispatchKeyEvent(rep) : top().dispatchKeyEvent(rep);
        }
        // The up event keeps down time t so it pairs with the down event.
        KeyEvent up = new KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0);
        used |= d != null ? d.dispatchKeyEvent(up) : top().dispatchKeyEvent(up);
        View f = focus(d);
        if (f == null && !used) {   // nada con foco todavía: lo toma la primera vista que lo acepte
            // The first focusable in downward search order takes focus, and this key does nothing
            // else.
            java.util.ArrayList<View> all = (d != null ? d.getWindow() : top().getWindow()).getDecorView().getFocusables(View.FOCUS_DOWN);
            if (!all.isEmpty()) all.get(0).requestFocus();
            return;
        }
        // Un campo de una línea no usa ▲ ▼ en una tele: el foco pasa a la vista siguiente.
        if (used && f instanceof EditText && (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN)) used = false;
        if (used) return;
        // Unhandled keys act as the system would: a D-pad direction moves focus to the view found
        // in that direction, center clicks the focused view, and back cancels the dialog or goes
        // back in the activity. Other keys are ignored.
        int dir = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        if (dir != 0) { View n = f.focusSearch(dir); if (n != null) n.requestFocus(dir); }
        else if (code == KeyEvent.KEYCODE_DPAD_CENTER) { if (held) f.performLongClick(); else f.performClick(); }
        else if (code == KeyEvent.KEYCODE_BACK) { if (d != null) d.cancel(); else top().onBackPressed(); }
    }

    /** La vista con foco en el diálogo o la actividad de adelante. */
    View focus(Dialog d) { return (d != null ? d.getWindow() : top().getWindow()).getDecorView().findFocus(); }

    /**
     * Abre lo que la app pidió abrir y saca las actividades que terminaron; lo que va a otra app se
     * muestra. Devuelve false cuando no queda ninguna.
     */
    boolean follow() {
        // A component whose class cannot be loaded in this process belongs to another app, so c
        // stays null.
        Intent i = shadowOf(top()).getNextStartedActivity();
        Class<?> c = null;
        try { if (i != null && i.getComponent() != null) c = Class.forName(i.getComponent().getClassName()); }
        catch (ClassNotFoundException otraApp) { }
        if (c != null) {
            // The current activity is paused and stopped and, if it is finishing, destroyed.
            // FLAG_ACTIVITY_CLEAR_TASK also destroys every activity below before the new one is
            // built and set up with the intent.
            stack.peek().pause().stop();
            if (top().isFinishing()) stack.pop().destroy();
            if ((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) while (!stack.isEmpty()) stack.pop().destroy();
            @SuppressWarnings("unchecked") Class<? extends Activity> a = (Class<? extends Activity>) c;
            stack.push(Robolectric.buildActivity(a, i).setup());
        } else if (i != null) {
            System.out.println("-> otra app: " + i.getAction() + " " + i.getType() + " " + i.getDataString());
            // La persona da el permiso en esa pantalla y vuelve.
            if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(i.getAction()))
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        }
        // Only the first activity popped is still resumed and needs pause and stop; those below
        // were already stopped. If any were popped, the new top is restarted and resumed. E.g. A
        // under finishing B: B is paused, stopped and destroyed, then A restarts and resumes.
        boolean resumed = true;
        while (!stack.isEmpty() && top().isFinishing()) {
            ActivityController<? extends Activity> done = stack.pop();
            (resumed ? done.pause().stop() : done).destroy();
            resumed = false;
        }
        if (stack.isEmpty()) { System.out.println("== la app terminó"); return false; }
        if (!resumed) stack.peek().restart().resume();
        return true;
    }

    void print() {
        // Screen dump: the activity's class name, the texts of its view tree, the focused view's
        // resource name when it has an id, any showing dialog, and new toasts.
        StringBuilder b = new StringBuilder("== ").append(top().getClass().getSimpleName()).append('\n');
        b.append(Stand.texts(top().getWindow().getDecorView()));
        Dialog d = dialog();
        View f = focus(d);
        if (f != null && f.getId() != View.NO_ID) b.append("(foco: ").append(top().getResources().getResourceEntryName(f.getId())).append(")\n");
        if (d != null) b.append("-- diálogo --\n").append(Stand.texts(d.getWindow().getDecorView()));
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        // Toast text is read from the shadow's "text" field by reflection; toasts counts how many
        // have already been printed.
        for (; toasts < shown.size(); toasts++) b.append("(aviso: ").append((String) ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text")).append(")\n");
        // Collapses runs of empty lines left by the texts.
        System.out.println(b.toString().replaceAll("\n+", "\n"));
    }

    void shot(String file) throws Exception {
        View root = top().getWindow().getDecorView();
        // At least 1×1 pixel, so a root not yet laid out still gives a valid bitmap.
        Bitmap bm = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        root.draw(c);
        Dialog d = dialog();
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            // The dialog is drawn centered over the activity: a 1920-pixel-wide root and a
            // 1200-pixel-wide dialog give an x offset of 360.
            c.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
            dv.draw(c);
        }
        try (FileOutputStream o = new FileOutputStream(file)) { bm.compress(Bitmap.CompressFormat.PNG, 100, o); }
        System.out.println("captura: " + file);
    }
}
