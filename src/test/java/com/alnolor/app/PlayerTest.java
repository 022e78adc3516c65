/*
 * Robolectric tests of PlayerActivity and VlcActivity against the test server from Stand. section
 * loads a kind and returns one row's items. play sets the static Nav.queue, launches with the
 * extras given, and waits until the player has resolved a non-empty url. The tests cover live
 * zapping without reconnects, saving and resuming positions, moving to the next episode at the
 * end, returning to StartActivity after the session is reset, choosing the VLC or ExoPlayer engine
 * from preferences, and handing movies to the device's own player.
 */
package com.alnolor.app;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Reproducción con ExoPlayer y con VLC, el reproductor del aparato y el recuadro (trabajos 13, 16, 17 y 18). */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    Context ctx;

    @Before public void setUp() throws Exception {
        Stand.reset();
        ctx = RuntimeEnvironment.getApplication();
        Prefs.put(ctx, "tipo", "tv");
        Stand.signIn(ctx, "hotel101", "clave101");
    }

    List<Item> section(String kind, int row) throws Exception {
        // A failed load stops the test here, before rows are read.
        assertTrue(Stand.load(ctx, kind));
        return Data.rows.get(kind).get(row).items;
    }

    PlayerActivity play(List<Item> q, Intent extra) throws Exception {
        Nav.queue = q;
        // setClass aims the caller's intent at PlayerActivity, so callers only supply extras such
        // as "i" and "start0".
        PlayerActivity a = Stand.launch(PlayerActivity.class, extra.setClass(ctx, PlayerActivity.class)).get();
        Stand.until("la dirección", () -> !a.url.isEmpty());
        return a;
    }

    void key(android.app.Activity a, int k) { a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k)); }

    @Test public void liveChannelPlaysZapsAndCountsAsRecent() throws Exception {
        List<Item> q = section("live", 0);
        PlayerActivity a = play(q, new Intent().putExtra("i", 0));
        assertEquals(Stand.base() + "/media/live.ts", a.url);
        assertTrue(a.ptitle.getText().toString().contains(q.get(0).name));
        // DPAD_DOWN moves to the next channel in the queue; LAST_CHANNEL goes back to the previous
        // one.
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        Stand.advance(500);
        assertSame(q.get(1), a.cur);
        key(a, KeyEvent.KEYCODE_LAST_CHANNEL);
        assertSame(q.get(0), a.cur);
        Stand.running("el canal andando", () -> a.player.getPlaybackState() == androidx.media3.common.Player.STATE_READY);
        // antes is the log length before the wait; 610 steps of 100 ms advance the clock 61 s,
        // with 2 ms real sleeps so other threads can run. The substring holds only newer requests,
        // and none may name the live stream.
        int antes = Stand.log().getJSONArray("requests").join("\n").length();
        for (int t = 0; t < 610; t++) { Stand.advance(100); Thread.sleep(2); }   // más de un minuto, sin cortes
        String luego = Stand.log().getJSONArray("requests").join("\n").substring(antes);
        assertFalse("no se reabre: " + luego, luego.contains("live"));
        assertEquals(q.get(0).id, Prefs.recent(ctx).get(0));
        key(a, KeyEvent.KEYCODE_MENU);
        // The MENU dialog lists audio/language first and the 24-hour guide third; GUIDE then opens
        // a guide that names the channel.
        android.widget.ListAdapter op = ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().getAdapter();
        assertTrue(String.valueOf(op.getItem(0)).startsWith("Audio / idioma"));
        assertEquals("Guía de 24 h", op.getItem(2));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        key(a, KeyEvent.KEYCODE_GUIDE);
        String gu = Stand.texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(gu, gu.contains(q.get(0).name));
    }

    @Test public void movieResumesAndSavesItsPosition() throws Exception {
        section("movie", 0);
        Item m = Data.find("movie", "501");
        Prefs.savePos(ctx, m, 40000, 60000);
        List<Item> q = new ArrayList<>();
        q.add(m);
        Nav.queue = q;
        // Built directly so the controller can later pause and stop the activity, which saves the
        // position.
        ActivityController<PlayerActivity> c = org.robolectric.Robolectric.buildActivity(PlayerActivity.class,
                new Intent(ctx, PlayerActivity.class).putExtra("i", 0)).setup();
        PlayerActivity a = c.get();
        Stand.until("la dirección", () -> !a.url.isEmpty());
        assertEquals(Stand.base() + "/media/movie.mp4", a.url);
        // The saved 40000 of 60000 ms is where playback starts; the seek to 45000 is what pause
        // and stop store.
        assertEquals(40000, a.player.getCurrentPosition());
        a.player.seekTo(45000);
        c.pause().stop();
        assertEquals(45000, Prefs.resume(ctx, m));
        // With start0 the position can be at most the clock time elapsed since this reading.
        long antes = android.os.SystemClock.elapsedRealtime();
        PlayerActivity b = play(q, new Intent().putExtra("i", 0).putExtra("start0", true));
        // Desde cero: a lo sumo lo que ya corrió el reloj desde que se abrió.
        assertTrue(b.player.getCurrentPosition() <= android.os.SystemClock.elapsedRealtime() - antes);
    }

    @Test public void nextEpisodeAtTheEndAndRejectedSession() throws Exception {
        Item s = section("series", 1).get(0);
        List<Item> eps = new ArrayList<>();
        for (String id : new String[]{"7011", "7012"}) {
            // Two episodes built by hand, each pointing to the first series of row 1 through sid
            // and sname.
            Item e = new Item(); e.kind = "episode"; e.id = id; e.name = "Episodio " + id; e.sid = s.id; e.sname = s.name;
            eps.add(e);
        }
        PlayerActivity a = play(eps, new Intent().putExtra("i", 0));
        Stand.running("el capítulo listo", () -> a.player.getPlaybackState() == androidx.media3.common.Player.STATE_READY);
        // Seeking to 59.5 s lets playback reach the end, after which cur moves to the second
        // episode and the finished one is stored at 0.
        a.player.seekTo(59_500);
        Stand.running("el final", () -> a.cur == eps.get(1));
        assertSame("al terminar sigue el próximo", eps.get(1), a.cur);
        assertEquals("el visto queda en cero", 0, Prefs.resume(ctx, eps.get(0)));
        assertEquals("y en la lista también", 0, eps.get(0).pos);
        // After the reset the stored token is rejected, and the player launched without extras
        // must send the app back to StartActivity; the one-element array lets the lambda keep the
        // intent.
        Stand.call("/_admin/reset", "{}");   // el servidor ya no reconoce el token
        PlayerActivity b = Stand.launch(PlayerActivity.class, new Intent(ctx, PlayerActivity.class)).get();
        Intent[] i = new Intent[1];
        Stand.until("la vuelta al inicio", () -> (i[0] = Stand.next(b)) != null);
        assertEquals(StartActivity.class.getName(), i[0].getComponent().getClassName());
    }

    @Test public void vlcEngineAndItsHandOverBackToExo() throws Exception {
        // With "motor_user" set to vlc, live channels go to VlcActivity while movies stay in
        // ExoPlayer; the "tune" setting below also sends movies to VLC.
        Prefs.put(ctx, "motor_user", "vlc");   // Ajustes: "Compatible: VLC en los canales"
        Nav.queue = section("live", 0);
        PlayerActivity ch = Stand.launch(PlayerActivity.class, new Intent(ctx, PlayerActivity.class)).get();
        assertEquals(VlcActivity.class.getName(), Stand.next(ch).getComponent().getClassName());
        List<Item> q = section("movie", 0);
        Nav.queue = q;
        assertNull("la película sigue en ExoPlayer", Stand.next(Stand.launch(PlayerActivity.class, new Intent(ctx, PlayerActivity.class)).get()));
        Prefs.put(ctx, "tune", "{\"motor\":\"vlc\"}");
        PlayerActivity p = Stand.launch(PlayerActivity.class, new Intent(ctx, PlayerActivity.class).putExtra("i", 0)).get();
        Intent i = Stand.next(p);
        assertEquals(VlcActivity.class.getName(), i.getComponent().getClassName());
        VlcActivity v = Stand.launch(VlcActivity.class, i).get();
        Stand.advance(700);
        Stand.until("VLC reproduce", () -> v.mp != null && v.mp.isPlaying());
        // Seeking to 59.5 s in VLC also moves to the next movie and stores the finished one at 0.
        v.mp.setTime(59_500);
        Stand.running("el final", () -> v.cur == q.get(1));
        assertEquals("la terminada queda en cero", 0, q.get(0).pos);
        // Un título que no arranca pasa a ExoPlayer, y ahí se queda.
        Item roto = new Item(); roto.kind = "movie"; roto.id = "599"; roto.name = "Rota"; roto.ext = "mp4";
        List<Item> q2 = new ArrayList<>();
        q2.add(roto);
        Nav.queue = q2;
        VlcActivity w = Stand.launch(VlcActivity.class, new Intent(ctx, VlcActivity.class)).get();
        Intent[] back = new Intent[1];
        // Up to 40 rounds of 2 s clock, 80 s in all, with short real sleeps, until VlcActivity
        // starts PlayerActivity.
        for (int t = 0; t < 40 && back[0] == null; t++) {
            Stand.advance(2000);
            Thread.sleep(30);
            back[0] = Stand.next(w);
        }
        assertEquals(PlayerActivity.class.getName(), back[0].getComponent().getClassName());
        // After the hand-over exoPelis is set, and the new PlayerActivity keeps the movie in
        // ExoPlayer instead of going back to VLC.
        assertTrue(Prefs.exoPelis);
        PlayerActivity e = Stand.launch(PlayerActivity.class, back[0]).get();
        assertNull(Stand.next(e));
        assertNotNull(e.player);
    }

    @Test public void deviceOwnPlayerForMovies() throws Exception {
        // With "ext" set to "1" a movie opens as ACTION_VIEW on its /movie/<id>.mp4 address, and
        // PlayerActivity finishes.
        Prefs.put(ctx, "ext", "1");
        List<Item> q = section("movie", 0);
        Nav.queue = q;
        PlayerActivity p = Stand.launch(PlayerActivity.class, new Intent(ctx, PlayerActivity.class).putExtra("i", 0)).get();
        Intent i = Stand.next(p);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertTrue(i.getDataString(), i.getDataString().contains("/movie/" + q.get(0).id + ".mp4"));
        assertTrue(p.isFinishing());
    }
}
