/*
 * Robolectric tests of the Data catalogue against the Stand test server, each after a fresh
 * sign-in. They check that movie lists keep adult titles in a locked last row and are cached to
 * disk. That cache is served both fresh and stale when servers are down, while live channels are
 * never cached. The tests also cover failing over to the fallback server, background saving, a
 * guide fetched once and shared by three calls, and which lists memory trimming drops.
 */
package com.alnolor.app;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.ComponentCallbacks2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/** Catálogo con caché a disco, guía y memoria (trabajos 8, 19 y 25). */
@RunWith(RobolectricTestRunner.class)
public class DataTest {
    Application ctx;

    @Before public void setUp() throws Exception {
        Stand.reset();
        ctx = RuntimeEnvironment.getApplication();
        Stand.signIn(ctx, "hotel101", "clave101");
    }

    boolean load(String kind) throws Exception { return Stand.load(ctx, kind); }

    @Test public void catalogueKeepsAdultsApartAndServesTheDiskCache() throws Exception {
        assertTrue(load("movie"));
        List<Data.Row> rows = Data.rows.get("movie");
        // The first movie row holds the recent additions. The last row is the locked adult row,
        // whose ids find() does not return.
        assertEquals("Recién agregadas", rows.get(0).title);
        assertEquals(2, rows.get(0).items.size());
        Data.Row adult = rows.get(rows.size() - 1);
        assertTrue(adult.locked);
        assertEquals("🔒 XXX Adultos", adult.title);
        assertTrue(Data.adultIds.get("movie").contains("590"));
        assertNull("los adultos no se buscan", Data.find("movie", "590"));
        File f = Data.archivo(ctx, "movie");
        assertTrue(f.exists());
        assertEquals("2", Prefs.get(ctx, "cuenta_movie"));

        // Vigente: sale del disco aunque los servidores no contesten.
        Stand.call("/_admin/down", "{\"main\": true, \"fb\": true}");
        Data.clear();
        assertTrue(load("movie"));
        assertEquals(4, Data.rows.get("movie").size());

        // Vencida y sin red: se sirve igual, vieja.
        f.setLastModified(System.currentTimeMillis() - Data.VIGENCIA - 60_000);
        Data.clear();
        assertTrue(load("movie"));
        assertNotNull(Data.find("movie", "501"));

        // Los canales no se guardan: sin red no hay lista.
        assertFalse(load("live"));
    }

    @Test public void failsOverAndRefreshesInTheBackground() throws Exception {
        // With only the main server down, the live list arrives through the fallback and the token
        // is tied to the "/fb" base.
        Stand.call("/_admin/down", "{\"main\": true}");
        assertTrue("la lista llega por el respaldo", load("live"));
        assertTrue(Prefs.onFallback(ctx));
        assertEquals(Stand.base() + "/fb", Prefs.get(ctx, "tokfor"));

        // Aparato chico: películas y series bajan a disco en segundo plano; la carga que espera sigue sola.
        Data.guardarSiViejo(ctx);
        assertTrue("la carga que esperaba", load("series"));
        assertTrue(Data.archivo(ctx, "movie").exists());
        assertTrue(Data.archivo(ctx, "series").exists());
        assertFalse("las películas quedan solo en disco", Data.rows.containsKey("movie"));
    }

    @Test public void guideDataAroundNow() throws Exception {
        assertTrue(load("live"));
        String[] g = {null, null};
        List<?>[] p = {null};
        // shortEpg answers asynchronously. nowEpg and progs then answer from the same data, and
        // the request log must show a single guide request.
        Data.shortEpg(ctx, "101", s -> g[0] = s);
        Stand.until("la guía", () -> g[0] != null);
        assertTrue(g[0], g[0].startsWith("Ahora: Pronóstico"));
        assertTrue(g[0], g[0].contains("Después: Entrevistas"));
        Data.nowEpg(ctx, "101", s -> g[1] = s);
        Data.progs(ctx, "101", l -> p[0] = l);
        assertTrue(g[1], g[1].contains("Pronóstico"));
        assertEquals(5, p[0].size());
        String pedidos = Stand.log().getJSONArray("requests").toString();
        assertEquals("una sola vez a la red", pedidos.indexOf("get_short_epg"), pedidos.lastIndexOf("get_short_epg"));
    }

    @Test public void memoryTrimmingDropsTheOtherLists() throws Exception {
        assertTrue(load("live"));
        assertTrue(load("movie"));
        assertTrue(load("series"));
        Data.abierta = "movie";
        // Hiding the UI keeps every list. Running low drops series only on a device reported as
        // small by Prefs.chico.
        ctx.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertTrue("la UI oculta no suelta nada", Data.rows.containsKey("series"));
        ctx.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertEquals(!Prefs.chico(ctx), Data.rows.containsKey("series"));
        assertTrue(load("series"));
        // Low memory drops series but keeps the open movie list and the live channels.
        ctx.onLowMemory();
        assertFalse(Data.rows.containsKey("series"));
        assertTrue(Data.rows.containsKey("movie"));
        assertTrue("los canales quedan", Data.rows.containsKey("live"));
    }
}
