/*
 * Robolectric tests of MainActivity: the home screen's counts, expiry, one-time notice and D-pad
 * focus order, section rows with their header panel, search inside a section and across all three
 * kinds, and long-press favourites. setUp resets Stand, sets "tipo" to "tv" and signs in. The
 * tests wait on asynchronous loads with Stand.until. After setting the search text they advance
 * the clock 350 ms before looking at the results.
 */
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
import org.robolectric.shadows.ShadowToast;
import androidx.recyclerview.widget.RecyclerView;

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
        // Outside touch mode, requestFocus works as with a remote even on views not focusable in
        // touch mode.
        org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().setInTouchMode(false);   // control remoto
        MainActivity m = Stand.launch(MainActivity.class, null).get();
        TextView live = m.tiles[0].findViewById(R.id.tile_count);
        Stand.until("los conteos", () -> live.getText().toString().equals("3 canales"));
        Stand.until("el vencimiento", () -> Stand.text(m, R.id.home_vence).startsWith("Vence: 30/06/2030 · quedan "));
        Stand.until("el aviso", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the notice is expected to store its text under "notice_seen".
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Stand.until("el aviso visto", () -> "Desayuno de 7 a 10 en el salón".equals(Prefs.get(ctx, "notice_seen")));
        // Running the check again must not show the notice, since the stored text now matches it.
        m.checkPanel();
        assertFalse("una sola vez", ShadowDialog.getLatestDialog().isShowing());
        assertFalse(Stand.text(m, R.id.home_date).isEmpty());
        assertEquals("Welcome to Hotel Alnolor", Stand.text(m, R.id.home_welcome));
        // Grafo del D-pad: cuadros arriba, pastillas abajo.
        m.tiles[0].requestFocus();
        // Traced path: tile 0 → right to tile 1 → down to favourites → right to settings → up to
        // tile 2, so settings sits below tile 2.
        press(m, android.view.KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(m.tiles[1].isFocused());
        press(m, android.view.KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(m.findViewById(R.id.home_favs).isFocused());
        press(m, android.view.KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(m.findViewById(R.id.home_settings).isFocused());
        press(m, android.view.KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(m.tiles[2].isFocused());
    }

    /** Una tecla, con el foco real informado (la sombra de Robolectric no lo sigue sola). */
    static void press(android.app.Activity a, int key) {
        org.robolectric.Shadows.shadowOf(a).setCurrentFocus(a.getWindow().getDecorView().findFocus());
        // Only a down event is sent; the moves asserted above rely on it alone.
        a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, key));
    }

    @Test public void sectionRowsHeroAndSearchInside() throws Exception {
        MainActivity m = Stand.launch(MainActivity.class, null).get();
        // For live TV the header panel shows the first channel's guide ("Ahora: …") and its number
        // and group.
        m.select("live");
        Stand.until("las filas de canales", () -> !m.rowsAdapter.data.isEmpty());
        Stand.until("la guía en el héroe", () -> m.hPlot.getText().toString().startsWith("Ahora: Pronóstico"));
        assertEquals("Canal 1  ·  Noticias", m.hMeta.getText().toString());
        m.select("movie");
        Stand.until("las filas", () -> !m.rowsAdapter.data.isEmpty());
        assertEquals("Recién agregadas", m.rowsAdapter.data.get(0).title);
        // Every movie row title is checked, so no adult row may appear in the section.
        for (Data.Row r : m.rowsAdapter.data) assertFalse("sin adultos", r.title.contains("XXX"));
        Stand.until("la ficha en el héroe", () -> m.hPlot.getText().toString().equals("Una comedia en un crucero."));
        assertEquals("Risas en el Mar", m.hTitle.getText().toString());
        assertTrue(m.hMeta.getText().toString(), m.hMeta.getText().toString().startsWith("2019  ·  1 min  ·  ★ 6"));
        // One letter keeps the normal rows; "mar" replaces them with a single "Resultados (1)" row
        // holding the matching movie.
        m.search.setText("m");
        Stand.advance(350);
        assertEquals("con una letra vuelven las filas", "Recién agregadas", m.rowsAdapter.data.get(0).title);
        m.search.setText("mar");
        Stand.advance(350);
        Stand.until("la búsqueda", () -> m.rowsAdapter.data.size() == 1 && m.rowsAdapter.data.get(0).title.equals("Resultados (1)"));
        assertEquals("Risas en el Mar", m.rowsAdapter.data.get(0).items.get(0).name);
    }

    @Test public void globalSearchOverTheThreeKinds() throws Exception {
        MainActivity m = Stand.launch(MainActivity.class, null).get();
        // Global search puts one row per kind that has matches, titled with the kind and count:
        // "es" matches one channel and one movie, "rio" only one series.
        m.findViewById(R.id.home_search).performClick();
        m.search.setText("es");
        Stand.advance(350);
        Stand.until("los resultados", () -> m.rowsAdapter.data.size() == 2);
        assertEquals("TV en vivo (1)", m.rowsAdapter.data.get(0).title);
        assertEquals("Películas (1)", m.rowsAdapter.data.get(1).title);
        m.search.setText("rio");
        Stand.advance(350);
        Stand.until("la serie", () -> m.rowsAdapter.data.size() == 1 && m.rowsAdapter.data.get(0).title.equals("Series (1)"));
    }

    @Test public void longPressTogglesFavouritesButNotAdults() throws Exception {
        MainActivity m = Stand.launch(MainActivity.class, null).get();
        m.select("movie");
        Stand.until("las filas", () -> !m.rowsAdapter.data.isEmpty());
        Stand.advance(20);
        // Advancing 20 ms before and after gives the outer and inner lists time to lay out, since
        // a view holder is only found for a bound position.
        RecyclerView first = ((RowsAdapter.RowVH) m.rows.findViewHolderForAdapterPosition(0)).list;
        Stand.advance(20);
        first.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        assertEquals("★ Risas en el Mar agregado a favoritos", ShadowToast.getTextOfLatestToast());
        // The new favourite makes the favourites row the first row.
        assertEquals(MainActivity.FAV_TITLE, m.rowsAdapter.data.get(0).title);
        // The first item of the last movie row is the adult title; toggling it shows a refusal and
        // leaves one stored favourite.
        Item adulto = Data.rows.get("movie").get(Data.rows.get("movie").size() - 1).items.get(0);
        MainActivity.toggleFav(m, adulto);
        assertEquals("El contenido para adultos no se agrega a favoritos", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Prefs.favs(ctx, "movie").size());

        m.showHome();
        m.findViewById(R.id.home_favs).performClick();
        // The favourites pill opens BrowseActivity for the kind that holds the favourite, here
        // movies.
        Intent i = Stand.next(m);
        assertEquals(BrowseActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("movie", i.getStringExtra("kind"));
        assertEquals(MainActivity.FAV_TITLE, i.getStringExtra("title"));
    }
}
