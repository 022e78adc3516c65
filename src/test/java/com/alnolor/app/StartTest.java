/*
 * These tests cover StartActivity from launch to MainActivity: the config round with the panel,
 * the forced-update gate, form sign-in in token and direct modes, form errors, failover to the
 * fallback server, a blocked device, pairing by a six-digit code, and the device-type choice on
 * touch hardware. Each test starts from Stand.reset with type "tv" and id "tele-prueba". Some
 * tests change panel data through Stand.set or the "/_admin" calls before launch, and a few stop
 * and restart the panel to simulate a lost network. form waits until the login button is enabled,
 * and login drives that button with the remote's centre key.
 */
package com.alnolor.app;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Arranque, puerta de actualización, ingreso y configuración del panel (trabajos 1 a 5 y 23). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    Context ctx;

    @Before public void setUp() throws Exception {
        Stand.reset();
        ctx = RuntimeEnvironment.getApplication();
        Prefs.put(ctx, "tipo", "tv");
        Prefs.put(ctx, "dev", "tele-prueba");
    }

    StartActivity form() throws Exception {
        StartActivity a = Stand.launch(StartActivity.class, null).get();
        // The form is treated as usable once the button exists and is enabled. Earlier than that,
        // the activity may still be waiting on the panel.
        Stand.until("el formulario", () -> a.btn != null && a.btn.isEnabled());
        return a;
    }

    Intent login(StartActivity a, String u, String p) throws Exception {
        // The form is switched with setMode(false) before the fields are filled.
        a.setMode(false);
        a.user.setText(u);
        a.pass.setText(p);
        // Entrar como en una tele: sin modo táctil, el foco en el botón y OK.
        org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        a.btn.requestFocus();
        // The centre key is sent as both a down and an up event, the way a remote delivers a
        // press.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        Intent[] i = new Intent[1];
        // This returns as soon as either outcome shows up. The result is null when an error is
        // shown and no activity was started.
        Stand.until("el ingreso", () -> (i[0] = Stand.next(a)) != null || a.err.getVisibility() == View.VISIBLE);
        return i[0];
    }

    @Test public void panelUnreachableShowsTheForm() throws Exception {
        Stand.stop();
        StartActivity a = Stand.launch(StartActivity.class, null).get();
        // With the panel stopped, 3.5 s of simulated time passes before the test expects the form
        // to appear anyway.
        Stand.advance(3500);
        Stand.until("el formulario sin panel", () -> a.btn != null && a.btn.isEnabled());
        assertEquals(View.VISIBLE, a.user.getVisibility());
        assertEquals(View.VISIBLE, a.pass.getVisibility());
        assertEquals("Entrar", a.btn.getText().toString());
    }

    @Test public void storedSessionOpensTheHome() throws Exception {
        Prefs.put(ctx, "user", "hotel101");
        Prefs.setPw(ctx, "clave101");
        // With a stored token, user and password, StartActivity goes straight to MainActivity
        // without showing the form.
        Prefs.put(ctx, "tok", "guardado");
        StartActivity a = Stand.launch(StartActivity.class, null).get();
        Intent[] i = new Intent[1];
        Stand.until("el menú", () -> (i[0] = Stand.next(a)) != null);
        assertEquals(MainActivity.class.getName(), i[0].getComponent().getClassName());
        MainActivity m = Stand.launch(MainActivity.class, i[0]).get();
        assertEquals(View.VISIBLE, m.homeRoot.getVisibility());
        String home = Stand.texts(m.homeRoot);
        // The home screen must list all three sections.
        assertTrue(home, home.contains("TV en vivo") && home.contains("Películas") && home.contains("Series"));
    }

    @Test public void forcedUpdateStopsAtItsDialog() throws Exception {
        Stand.set(200, "version", "code");
        Stand.set(true, "version", "force");
        StartActivity a = Stand.launch(StartActivity.class, null).get();
        Stand.until("el aviso", () -> Updater.shown != null && Updater.shown.isShowing());
        // Even after four more seconds, the user field was never inflated, so the app stays on the
        // update dialog.
        Stand.advance(4000);
        assertNull("no sigue al formulario", a.findViewById(R.id.user));
        assertFalse(Stand.texts(Updater.shown.getWindow().getDecorView()).isEmpty());
        assertTrue(Updater.pendingForce);
    }

    @Test public void signsInInTokenModeAndKeepsThePasswordEncrypted() throws Exception {
        Intent i = login(form(), "hotel101", "clave101");
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertFalse(Prefs.tok(ctx).isEmpty());
        // The stored "pwe" value differs from the plain password, yet Prefs.pw still returns the
        // plain password.
        assertNotEquals("clave101", Prefs.get(ctx, "pwe"));
        assertEquals("clave101", Prefs.pw(ctx));
    }

    @Test public void signsInInDirectMode() throws Exception {
        Intent i = login(form(), "directo", "clave202");
        assertNotNull(i);
        // In direct mode, the stored token is the fixed value "xui" and Prefs.direct reports true.
        assertEquals("xui", Prefs.tok(ctx));
        assertTrue(Prefs.direct(ctx));
    }

    @Test public void formErrors() throws Exception {
        StartActivity a = form();
        // An empty password is rejected before any request is made. A wrong password and the
        // "vencido" account both get the same credentials message.
        assertNull(login(a, "hotel101", ""));
        assertEquals("Completa usuario y clave", a.err.getText().toString());
        assertNull(login(a, "hotel101", "mala"));
        assertEquals("Usuario o clave incorrectos", a.err.getText().toString());
        assertNull(login(a, "vencido", "clave303"));
        assertEquals("Usuario o clave incorrectos", a.err.getText().toString());
        // With both the main and the fallback servers down, the form reports the 503 status it
        // received.
        Stand.call("/_admin/down", "{\"main\": true, \"fb\": true}");
        assertNull(login(a, "hotel101", "clave101"));
        assertEquals("No se pudo conectar (error 503). Revisa el wifi.", a.err.getText().toString());
    }

    @Test public void failsOverToTheFallbackWhenTheMainServerFails() throws Exception {
        Stand.call("/_admin/down", "{\"main\": true}");
        assertNotNull(login(form(), "hotel101", "clave101"));
        assertTrue(Prefs.onFallback(ctx));
        // After failover, "tokfor" holds the fallback base, the panel URL plus "/fb".
        assertEquals(Stand.base() + "/fb", Prefs.get(ctx, "tokfor"));
    }

    @Test public void blockedDeviceIsRefused() throws Exception {
        Stand.set("1", "devices", "tele-prueba", "blocked");
        StartActivity a = Stand.launch(StartActivity.class, null).get();
        Stand.until("el bloqueo", () -> a.err != null && a.err.getVisibility() == View.VISIBLE);
        assertEquals("Este aparato fue bloqueado. Consulta en recepción.", a.err.getText().toString());
        // A blocked device also has its login button disabled, not just the message shown.
        assertFalse(a.btn.isEnabled());
    }

    @Test public void configIsApplied() throws Exception {
        StartActivity a = form();
        assertEquals("Hotel Alnolor", a.title.getText().toString());
        assertEquals("Welcome to Hotel Alnolor", a.sub.getText().toString());   // el aparato está en inglés
        assertEquals(Stand.base() + "/img/logo.png", Prefs.get(ctx, "logo"));
        assertEquals("Desayuno de 7 a 10 en el salón", Prefs.get(ctx, "notice"));
        assertEquals(Stand.base() + "/fb", Prefs.fb(ctx));
        assertEquals("1", Prefs.get(ctx, "tune_reset"));
        assertEquals("la limpieza de esta versión ya corrió", "1.0.0", Prefs.get(ctx, "limpia_ver"));
        // When the panel's config sets "force" to "1", a new config round stores "onfb" as
        // "force", and the active server becomes the fallback.
        Stand.set("1", "config", "force");
        boolean[] done = {false};
        Device.config(ctx, () -> done[0] = true);
        Stand.until("la config forzada", () -> done[0]);
        assertEquals("force", Prefs.get(ctx, "onfb"));
        assertEquals(Stand.base() + "/fb", Prefs.active(ctx));
    }

    @Test public void pairingCodeSignsInByItself() throws Exception {
        StartActivity a = Stand.launch(StartActivity.class, null).get();
        Stand.until("el número", () -> a.pairCode != null && a.pairCode.getText().toString().matches("\\d{3} \\d{3}"));
        // The code is shown as two groups of three digits. The space is removed to get the key
        // that the panel's "pairs" data is set under.
        String code = a.pairCode.getText().toString().replace(" ", "");
        Stand.set(new org.json.JSONObject().put("u", "hotel101").put("p", "clave101"), "pairs", code);
        // Four seconds of simulated time lets the pairing poll run and find the credentials.
        Stand.advance(4000);
        Intent[] i = new Intent[1];
        Stand.until("el ingreso solo", () -> (i[0] = Stand.next(a)) != null);
        assertEquals(MainActivity.class.getName(), i[0].getComponent().getClassName());
        assertEquals("hotel101", Prefs.user(ctx));
    }

    @Test public void pairingRetriesWithoutNetwork() throws Exception {
        StartActivity a = Stand.launch(StartActivity.class, null).get();
        // A length of 7 means six digits plus the separating space.
        Stand.until("el número", () -> a.pairCode != null && a.pairCode.getText().length() == 7);
        Stand.stop();
        // With the panel stopped, the next poll fails and the hint switches to the retry message.
        Stand.advance(4000);
        Stand.until("el reintento", () -> a.pairHint.getText().toString().startsWith("Sin conexión. Reintentando"));
        Stand.start();
        // Eight seconds after the panel restarts, a retry has succeeded and the normal hint is
        // shown again.
        Stand.advance(8000);
        Stand.until("vuelve el número", () -> a.pairHint.getText().toString().startsWith("Pasale este número"));
    }

    @Test public void asksTheDeviceTypeOnATouchDevice() throws Exception {
        // An empty device type on hardware with a touchscreen makes the form ask for the type in a
        // dialog.
        Prefs.put(ctx, "tipo", "");
        org.robolectric.Shadows.shadowOf(ctx.getPackageManager()).setSystemFeature("android.hardware.touchscreen", true);
        StartActivity a = form();
        AlertDialog d = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(d);
        int movil = 0;
        while (!d.getListView().getAdapter().getItem(movil).toString().contains("Celular")) movil++;
        d.getListView().performItemClick(null, movil, 0);
        assertEquals("movil", Prefs.get(ctx, "tipo"));
        // Choosing the mobile type also asks for sensor-driven landscape orientation.
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
    }
}
