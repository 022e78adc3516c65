/*
 * Robolectric tests of DetailActivity for one movie and one series, run under an es-AR default
 * locale. setUp clears shared state, signs in and loads the movie and series sections, so
 * Data.find can look items up by id. Each test puts its item in the static Nav.item before
 * launching, then waits for asynchronous results with Stand.until. It then stores a playback
 * position with Prefs.savePos and pauses and resumes the activity, and checks that the play
 * button's text follows the saved position.
 */
package com.alnolor.app;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

/** Fichas de película y de serie (trabajos 14 y 15), con el aparato en español. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {
    Context ctx;
    /**
     * Default locale before setUp, restored in tearDown so es-AR does not leak into later tests in
     * the same JVM.
     */
    Locale antes;

    @Before public void setUp() throws Exception {
        Stand.reset();
        antes = Locale.getDefault();
        Locale.setDefault(new Locale("es", "AR"));
        // TRAD is static, so entries left by an earlier test are dropped here and cannot carry
        // over into this one.
        DetailActivity.TRAD.clear();
        ctx = RuntimeEnvironment.getApplication();
        Prefs.put(ctx, "tipo", "tv");
        Stand.signIn(ctx, "hotel101", "clave101");
        // Data.find in the tests only sees loaded sections; a failed load stops setUp here.
        assertTrue(Stand.load(ctx, "movie"));
        assertTrue(Stand.load(ctx, "series"));
    }

    @After public void tearDown() { Locale.setDefault(antes); }

    @Test public void movieDetailPlaysContinuesAndRestarts() throws Exception {
        Item m = Data.find("movie", "501");
        // The launch below passes no intent, so the item reaches the activity only through
        // Nav.item.
        Nav.item = m;
        ActivityController<DetailActivity> c = Stand.launch(DetailActivity.class, null);
        DetailActivity a = c.get();
        Stand.until("la sinopsis en español", () -> a.plot.getText().toString().equals("Un equipo de élite rescata a un piloto."));
        assertTrue(a.meta.getText().toString(), a.meta.getText().toString().contains("1 min"));
        assertEquals("Reparto: Luis Pérez  ·  Dirección: Ana Gómez", a.cast.getText().toString());
        assertNotNull("botón del tráiler", ((View) a.restart.getParent()).findViewWithTag("trailer"));
        assertEquals("▶  Reproducir", a.play.getText().toString());
        // Advancing the clock 400 ms lets delayed work run; the wait then expects
        // PlayerActivity.PRE to hold an entry under this item's key.
        Stand.advance(400);
        Stand.until("la dirección adelantada", () -> PlayerActivity.PRE.containsKey(m.key()));

        // 40000 of 60000 ms saved; after pause and resume the button reads 40000 ms as "0:40" and
        // the restart button becomes visible.
        Prefs.savePos(ctx, m, 40000, 60000);
        c.pause().resume();
        assertEquals("▶  Continuar desde 0:40", a.play.getText().toString());
        assertEquals(View.VISIBLE, a.restart.getVisibility());
        a.restart.performClick();
        Intent i = Stand.next(a);
        assertEquals(PlayerActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("start0", false));
        a.play.performClick();
        // The default is true, so this fails if the play button's intent lacks start0 as well as
        // when it is true.
        assertFalse(Stand.next(a).getBooleanExtra("start0", true));
    }

    @Test public void seriesDetailShowsSeasonsAndContinuesTheLastEpisode() throws Exception {
        Item s = Data.find("series", "701");
        Nav.item = s;
        ActivityController<DetailActivity> c = Stand.launch(DetailActivity.class, null);
        DetailActivity a = c.get();
        Stand.until("los capítulos", () -> a.episodes.getAdapter() != null);
        assertEquals(View.VISIBLE, a.seasons.getVisibility());
        assertEquals(2, a.seasons.getAdapter().getItemCount());
        assertEquals(2, a.episodes.getAdapter().getItemCount());
        assertEquals("▶  Reproducir T1 E1", a.play.getText().toString());
        Stand.until("la sinopsis en español", () -> a.plot.getText().toString().equals("Una familia vive junto al río."));

        // The episode the label later shows as T1 E2.
        Item visto = a.eps.get(1).get(1);
        Prefs.savePos(ctx, visto, 40000, 60000);
        c.pause().resume();
        assertEquals("▶  Continuar T1 E2  (0:40)", a.play.getText().toString());
        // The same Item object inside a.eps gets pos 40000 after resume.
        assertEquals(40000, a.eps.get(1).get(1).pos);
        a.play.performClick();
        Intent i = Stand.next(a);
        assertEquals(1, i.getIntExtra("i", -1));
        // The player queue is the season's own list, and extra "i" is 1, the index of E2 in it.
        assertSame(a.eps.get(1), Nav.queue);

        // Switching to season 2 replaces the episode adapter's contents with that season's single
        // episode.
        a.showSeason(2, false);
        assertEquals(1, a.episodes.getAdapter().getItemCount());
    }
}
