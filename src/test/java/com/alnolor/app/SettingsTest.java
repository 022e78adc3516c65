/*
 * These tests open the Settings dialog of a signed-in MainActivity and click its entries by index:
 * 0 reloads, 1 checks for an update, 2 frees space, 3 picks the player, 4 applies channel fixes, 5
 * changes the PIN, 6 shows help, 7 logs out, and 8 is a version and user line. setUp waits until
 * the "live" row has loaded, so the menu is ready before any test touches Settings. The last test
 * checks that a forced update is announced again when the activity resumes.
 */
package com.alnolor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Cada entrada de Ajustes y el chequeo de actualización al volver (trabajos 20 y 21). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    Context ctx;
    ActivityController<MainActivity> c;
    MainActivity m;

    @Before public void setUp() throws Exception {
        Stand.reset();
        ctx = RuntimeEnvironment.getApplication();
        Prefs.put(ctx, "tipo", "tv");
        // This is the same text that StartTest expects the panel to send as its "notice".
        Prefs.put(ctx, "notice_seen", "Desayuno de 7 a 10 en el salón");
        Stand.signIn(ctx, "hotel101", "clave101");
        c = Stand.launch(MainActivity.class, null);
        m = c.get();
        Stand.until("el menú", () -> Data.rows.containsKey("live"));
    }

    /** Abre Ajustes y toca la entrada n; devuelve el texto de esa entrada. */
    String entry(int n) {
        m.settings();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView l = d.getListView();
        // The label is read before the click, because clicking can dismiss the dialog or open
        // another one.
        String t = String.valueOf(l.getAdapter().getItem(n));
        l.performItemClick(null, n, 0);
        // Work posted by the click runs during this 10 ms advance, before the caller inspects
        // toasts or dialogs.
        Stand.advance(10);
        return t;
    }

    /**
     * After an entry is clicked, the newest dialog is the one that entry opened, if it opened any.
     */
    AlertDialog last() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    void typePin(String pin) {
        // BrowseTest.find returns an EditText in the dialog's view tree, and each call types one
        // full PIN into it.
        BrowseTest.find(last().getWindow().getDecorView(), EditText.class).setText(pin);
        Stand.advance(10);
    }

    @Test public void reloadListsAndFreeSpace() throws Exception {
        assertTrue(entry(0).startsWith("Recargar"));
        assertEquals("Recargando canales, películas y guía…", ShadowToast.getTextOfLatestToast());
        Stand.until("la recarga", () -> Data.rows.containsKey("live"));
        // This registers an external storage directory so the free-space entry has somewhere to
        // look.
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard");
        assertTrue(entry(2).startsWith("Liberar espacio"));
        // Con acceso a todos los archivos y sin instaladores viejos en Descargas: solo lo propio.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Listo. Liberados "));
    }

    @Test public void updateIsDownloadedAndInstalledThroughTheFileProvider() throws Exception {
        // A version code of 200 on the panel makes the check offer an update.
        Stand.set(200, "version", "code");
        // This allows unknown-source installs, so the flow reaches the installer intent.
        shadowOf(ctx.getPackageManager()).setCanRequestPackageInstalls(true);
        entry(1);
        Stand.until("el aviso", () -> Updater.shown != null && Updater.shown.isShowing());
        Updater.shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent[] i = new Intent[1];
        Stand.until("el instalador", () -> (i[0] = Stand.next(m)) != null);
        assertEquals(Intent.ACTION_VIEW, i[0].getAction());
        // The APK is handed over as a content URI under the app's FileProvider authority, not as a
        // file path.
        assertEquals("content://com.alnolor.app.files/upd/tv.apk", i[0].getDataString());
        assertEquals("application/vnd.android.package-archive", i[0].getType());
    }

    @Test public void playerChoiceAndChannelFixes() throws Exception {
        assertTrue(entry(3).startsWith("Reproductor: normal"));
        // Choosing item 2 in the player dialog stores "ext" as "1", and the entry's label then
        // reads "del aparato".
        last().getListView().performItemClick(null, 2, 0);
        assertEquals("1", Prefs.get(ctx, "ext"));
        assertTrue(entry(3).startsWith("Reproductor: del aparato"));
        last().dismiss();
        entry(4);
        AlertDialog d = last();
        // Items 0 and 1 are multi-choice toggles, and neither setting is saved until the positive
        // button is pressed.
        d.getListView().performItemClick(null, 0, 0);
        d.getListView().performItemClick(null, 1, 0);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Stand.advance(10);
        assertTrue(Prefs.frenar(ctx));
        assertTrue(Prefs.liveHls(ctx));
    }

    @Test public void changeAdultPin() throws Exception {
        // "1111" is the PIN before any change.
        assertEquals("1111", Pin.get(ctx));
        entry(5);
        // The three entries are the current PIN, the new one, and the new one again as
        // confirmation.
        typePin("1111");
        typePin("2468");
        typePin("2468");
        assertEquals("PIN cambiado", ShadowToast.getTextOfLatestToast());
        assertEquals("2468", Pin.get(ctx));
    }

    @Test public void helpDataVersionAndLogout() throws Exception {
        entry(6);
        String ayuda = Stand.texts(last().getWindow().getDecorView());
        assertTrue(ayuda, ayuda.contains("Usuario: hotel101"));
        assertTrue(ayuda, ayuda.contains("Versión de la app: 1.0.0"));
        last().dismiss();
        m.settings();
        // Settings is reopened to read index 8, the line with the app version and the user.
        assertEquals("Versión 1.0.0  ·  usuario hotel101", String.valueOf(last().getListView().getAdapter().getItem(8)));
        last().dismiss();
        entry(7);
        Intent i = Stand.next(m);
        assertEquals(StartActivity.class.getName(), i.getComponent().getClassName());
        // Logging out clears both the token and the stored password before StartActivity opens.
        assertEquals("", Prefs.tok(ctx));
        assertEquals("", Prefs.pw(ctx));
        // The logout request reaches the panel asynchronously, so the test polls the panel's
        // request log.
        Stand.until("el cierre en el servidor", () -> {
            try { return Stand.log().getJSONArray("requests").toString().contains("/logout"); } catch (Exception e) { return false; }
        });
    }

    @Test public void forcedUpdateIsAnnouncedOnReturn() throws Exception {
        Stand.set(200, "version", "code");
        Stand.set(true, "version", "force");
        // Resetting lastCheck to 0 stops a recent check from blocking the check on resume.
        Updater.lastCheck = 0;
        c.pause().resume();
        Stand.until("el aviso", () -> Updater.shown != null && Updater.shown.isShowing());
        assertTrue(Updater.pendingForce);
        Updater.shown.dismiss();
        // Setting lastCheck six seconds in the past is enough for the next resume to check again.
        // Because pendingForce is still set, the dialog comes back after it was dismissed.
        Updater.lastCheck = System.currentTimeMillis() - 6000;
        c.pause().resume();
        Stand.until("insiste", () -> Updater.shown.isShowing());
    }
}
