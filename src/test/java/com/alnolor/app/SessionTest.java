/*
 * These tests cover what the heartbeat brings back from the panel (a block or a restart order),
 * the reports written into the panel's "hb" log (crash, silent death, hang), and how the session
 * recovers after a rejected token or a fallback server. Each test starts from Stand.reset with
 * device type "tv" and device id "tele-prueba", the same key the tests use to set values under
 * "devices" on the panel. Most tests sign in through Stand.signIn first. Assertions either search
 * the heartbeat log as one string or read the next activity that was started.
 */
package com.alnolor.app;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Latido, bloqueo y reinicio remotos, aviso de cierre y cuidado de la sesión (trabajos 6, 22 y 24). */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    Context ctx;

    @Before public void setUp() throws Exception {
        Stand.reset();
        ctx = RuntimeEnvironment.getApplication();
        Prefs.put(ctx, "tipo", "tv");
        Prefs.put(ctx, "dev", "tele-prueba");
    }

    /**
     * The "hb" array is turned into one string so tests can look for a substring without knowing
     * how each entry is shaped. getJSONArray throws if the key is missing.
     */
    String hbs() throws Exception { return Stand.log().getJSONArray("hb").toString(); }

    @Test public void heartbeatBringsTheRemoteBlock() throws Exception {
        Stand.signIn(ctx, "hotel101", "clave101");
        MainActivity m = Stand.launch(MainActivity.class, null).get();
        // The exception is caught so that a log read before any heartbeat exists counts as "not
        // yet" and polling continues.
        Stand.until("el latido", () -> { try { return hbs().contains("tele-prueba"); } catch (Exception e) { return false; } });
        Stand.set("1", "devices", "tele-prueba", "blocked");
        // The block is set only after the first heartbeat has been seen. Moving the clock five
        // minutes makes another heartbeat run and pick it up.
        Stand.advance(5 * 60 * 1000L);
        // A one-element array lets the lambda store the intent it found.
        Intent[] i = new Intent[1];
        Stand.until("la vuelta al inicio", () -> (i[0] = Stand.next(m)) != null);
        assertEquals(StartActivity.class.getName(), i[0].getComponent().getClassName());
        assertEquals("1", Prefs.get(ctx, "blocked"));
    }

    @Test public void heartbeatBringsTheRemoteRestart() throws Exception {
        Stand.signIn(ctx, "hotel101", "clave101");
        // The order is set before launch, so the first heartbeat sees "orden-1". The test then
        // expects that value only to be stored in "rst", without triggering a restart.
        Stand.set("orden-1", "devices", "tele-prueba", "restart");
        MainActivity m = Stand.launch(MainActivity.class, null).get();
        Stand.until("la primera orden", () -> "orden-1".equals(Prefs.get(ctx, "rst")));
        assertFalse("la primera orden solo se guarda", Restart.pending);
        // A different order id arriving later is what causes the restart.
        Stand.set("orden-2", "devices", "tele-prueba", "restart");
        Stand.advance(5 * 60 * 1000L);
        Stand.until("el reinicio", () -> "orden-2".equals(Prefs.get(ctx, "rst")));
        Stand.advance(650);
        // removeCallbacksAndMessages(null) drops every pending message on the Api.UI handler, not
        // only the exit.
        Api.UI.removeCallbacksAndMessages(null);   // sin la salida del proceso que sigue
        Intent i = Stand.next(m);
        assertEquals(StartActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(m.isFinishing());
    }

    @Test public void uncaughtExceptionIsReported() throws Exception {
        Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
        // Whatever the handler passes on is caught, so the test checks only the report that was
        // logged. The expected format is "CIERRE: " followed by the exception's simple class name
        // and its message.
        try { h.uncaughtException(new Thread(), new IllegalStateException("prueba de cierre")); }
        catch (Throwable ignored) { }
        assertTrue(hbs(), hbs().contains("CIERRE: IllegalStateException: prueba de cierre"));
    }

    @Test public void silentDeathAndHangAreReported() throws Exception {
        Stand.signIn(ctx, "hotel101", "clave101");
        Prefs.put(ctx, "fg", "1");                 // el arranque anterior murió en primer plano
        ((App) ctx).onCreate();
        Stand.until("el aviso de muerte", () -> { try { return hbs().contains("MUERTE: "); } catch (Exception e) { return false; } });
        Stand.launch(MainActivity.class, null);
        Stand.advance(1000);
        // The system clock jumps six seconds without the main looper running any work in between.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(6));   // el hilo principal no contesta
        // This polls in real time for up to 40 × 100 ms, because the hang report is not produced
        // by idling the looper.
        for (int t = 0; t < 40 && !hbs().contains("TRABA "); t++) Thread.sleep(100);
        assertTrue(hbs(), hbs().contains("TRABA "));
    }

    @Test public void rejectedSessionGoesBackToStartAndSignsInAgain() throws Exception {
        Stand.signIn(ctx, "hotel101", "clave101");
        Stand.call("/_admin/reset", "{}");   // el servidor olvidó el token
        MainActivity m = Stand.launch(MainActivity.class, null).get();
        Intent[] i = new Intent[1];
        Stand.until("la vuelta al inicio", () -> (i[0] = Stand.next(m)) != null);
        assertEquals(StartActivity.class.getName(), i[0].getComponent().getClassName());
        // The same intent is reused. StartActivity signs in again without help, using the stored
        // user and password, and gets a new token.
        StartActivity s = Stand.launch(StartActivity.class, i[0]).get();
        Stand.until("el nuevo ingreso", () -> (i[0] = Stand.next(s)) != null);
        assertEquals(MainActivity.class.getName(), i[0].getComponent().getClassName());
        assertFalse(Prefs.tok(ctx).isEmpty());
    }

    @Test public void returnsToTheMainServerWhenItAnswers() throws Exception {
        Stand.call("/_admin/down", "{\"main\": true}");
        Prefs.put(ctx, "user", "hotel101");
        Prefs.setPw(ctx, "clave101");
        boolean[] ok = {false};
        // Login is started from the Device.config callback, the same order Stand.signIn uses, so
        // config is in place before the login attempt.
        Device.config(ctx, () -> Auth.login(ctx, "hotel101", "clave101", new Auth.Cb() {
            @Override public void ok() { ok[0] = true; }
            @Override public void err(int code) { fail("sin ingreso " + code); }
        }));
        Stand.until("el ingreso por el respaldo", () -> ok[0]);
        assertTrue(Prefs.onFallback(ctx));
        Auth.maybeRecover(ctx);
        // While the main server is still down, maybeRecover leaves the app on the fallback.
        assertTrue("sigue caído", Prefs.onFallback(ctx));
        Stand.call("/_admin/down", "{\"main\": false}");
        Auth.maybeRecover(ctx);
        assertFalse(Prefs.onFallback(ctx));
        // "tokfor" records which server the token was issued for. After recovery it must match the
        // main server.
        assertEquals(Prefs.server(ctx), Prefs.get(ctx, "tokfor"));
        // Fetching the API root with the recovered token must return a reply that names the user.
        assertTrue(Api.fetch(Prefs.api(ctx, ""), null).contains("hotel101"));
    }
}
