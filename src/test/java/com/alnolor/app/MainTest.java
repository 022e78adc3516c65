package com.alnolor.app;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Menú de inicio, secciones y favoritos (trabajos 7, 9 y 11). */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    Context ctx;

    @Before public void setUp() throws Exception {
        Stand.reset();
        ctx = RuntimeEnvironment.getApplication();
        Prefs.put(ctx, "tipo", "tv");
        Stand.signIn(ctx, "hotel101", "clave101");
    }

    @Test public void homeShowsCountsExpiryAndTheNoticeOnce() throws Exception {
        MainActivity m = Stand.launch(MainActivity.class, null).get();
        TextView live = m.tiles[0].findViewById(R.id.tile_count);
        Stand.until("los conteos", () -> live.getText().toString().equals("3 canales"));
        Stand.until("el vencimiento", () -> Stand.text(m, R.id.home_vence).startsWith("Vence: 30/06/2030 · quedan "));
        Stand.until("el aviso", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Stand.until("el aviso visto", () -> "Desayuno de 7 a 10 en el salón".equals(Prefs.get(ctx, "notice_seen")));
        m.checkPanel();
        assertFalse("una sola vez", ShadowDialog.getLatestDialog().isShowing());
        assertFalse(Stand.text(m, R.id.home_date).isEmpty());
    }

    @Test public void sectionRowsSearchAndFavourites() throws Exception {
        MainActivity m = Stand.launch(MainActivity.class, null).get();
        m.select("movie");
        Stand.until("las filas", () -> !m.rowsAdapter.data.isEmpty());
        assertEquals("Recién agregadas", m.rowsAdapter.data.get(0).title);
        for (Data.Row r : m.rowsAdapter.data) assertFalse("sin adultos", r.title.contains("XXX"));
        Item peli = Data.find("movie", "501");
        MainActivity.toggleFav(m, peli);
        assertEquals(MainActivity.FAV_TITLE, m.rowsAdapter.data.get(0).title);
        m.doSearch("ri");
        Stand.until("la búsqueda", () -> m.rowsAdapter.data.size() == 1 && m.rowsAdapter.data.get(0).title.startsWith("Resultados"));
        assertEquals("Risas en el Mar", m.rowsAdapter.data.get(0).items.get(0).name);
        m.showHome();
        m.findViewById(R.id.home_favs).performClick();
        Intent i = Stand.next(m);
        assertEquals(BrowseActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("movie", i.getStringExtra("kind"));
    }
}
