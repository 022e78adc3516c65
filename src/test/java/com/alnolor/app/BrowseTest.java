/*
 * Robolectric tests of BrowseActivity against the Stand test server, after a signed-in setup on a
 * TV profile. Each test loads a catalogue through Stand, launches the screen and advances the
 * clock so lists lay out. The tests cover the live folders (search, the adult folder behind a PIN,
 * favorites from a long click), the grid layout for movies, and the day guide opened with the
 * right key, which tunes through an intent to PlayerActivity.
 */
package com.alnolor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Pantalla de carpetas y guía de 24 horas (trabajos 12 y 19). */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    Context ctx;

    /**
     * Each test starts from a reset server and a fresh sign-in, with the device type set to "tv".
     */
    @Before public void setUp() throws Exception {
        Stand.reset();
        ctx = RuntimeEnvironment.getApplication();
        Prefs.put(ctx, "tipo", "tv");
        Stand.signIn(ctx, "hotel101", "clave101");
    }

    /**
     * The catalogue must load before launch. The 300 ms advance lets the screen post its first
     * layout.
     */
    BrowseActivity open(String kind) throws Exception {
        assertTrue(Stand.load(ctx, kind));
        BrowseActivity a = Stand.launch(BrowseActivity.class, new Intent(ctx, BrowseActivity.class)
                .putExtra("kind", kind).putExtra("row", 0)).get();
        Stand.advance(300);
        return a;
    }

    View cat(BrowseActivity a, int pos) {
        // Advances 20 ms so the RecyclerView has bound the holder before it is looked up.
        Stand.advance(20);
        return a.catList.findViewHolderForAdapterPosition(pos).itemView;
    }

    @Test public void foldersSearchAndAdultPin() throws Exception {
        BrowseActivity a = open("live");
        assertEquals("🔍 Buscar", a.cats.get(0).title);
        assertEquals("Noticias  ·  2", a.catTitle.getText().toString());
        assertEquals(2, a.itemList.getAdapter().getItemCount());
        assertEquals("Noticias Uno", a.iTitle.getText().toString());
        assertEquals("Canal 1  ·  Noticias", a.iMeta.getText().toString());
        assertEquals("sin logo, las iniciales sin la etiqueta", "CD", Logos.letters("Canal Dos [HD]"));

        // Position 0 is the search folder. A search for "depor" renames it and leaves one channel.
        cat(a, 0).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText ed = find(d.getWindow().getDecorView(), EditText.class);
        ed.setText("depor");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Stand.advance(10);
        assertEquals("🔍 depor", a.cats.get(0).title);
        assertEquals(1, a.itemList.getAdapter().getItemCount());

        // The adult folder is last and locked. A wrong PIN shows a toast; the accepted PIN unlocks
        // it with one item.
        int adult = a.cats.size() - 1;
        assertTrue(a.cats.get(adult).locked);
        cat(a, adult).performClick();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("1234");
        Stand.advance(10);
        assertEquals("PIN incorrecto", ShadowToast.getTextOfLatestToast());
        cat(a, adult).performClick();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("1111");
        Stand.advance(10);
        assertTrue(a.adultOk);
        assertEquals(1, a.itemList.getAdapter().getItemCount());

        // Favorito desde la carpeta: OK mantenido crea "★ Favoritos" justo después de Buscar.
        a.showCat(1);
        Stand.advance(20);
        // A long click on the second channel adds it to favorites, which inserts the favorites
        // folder at index 1, right after search.
        a.itemList.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        assertEquals("★ Canal Dos Noticias agregado a favoritos", ShadowToast.getTextOfLatestToast());
        assertEquals("★ Favoritos", a.cats.get(1).title);
        assertEquals("Canal Dos Noticias", a.cats.get(1).items.get(0).name);
    }

    @Test public void moviesShowAsAGrid() throws Exception {
        BrowseActivity a = open("movie");
        assertTrue(a.itemList.getLayoutManager() instanceof GridLayoutManager);
        assertTrue(a.cols >= 3);
    }

    @Test public void rightKeyOpensTheDayGuideAndOkTunes() throws Exception {
        BrowseActivity a = open("live");
        Stand.advance(20);
        View first = a.itemList.findViewHolderForAdapterPosition(0).itemView;
        first.requestFocus();
        // Right on a focused channel opens the guide dialog, which must load five programmes for
        // the first channel.
        assertTrue(first.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
        Dialog g = ShadowDialog.getLatestDialog();
        ListView list = find(g.getWindow().getDecorView(), ListView.class);
        Stand.until("los programas", () -> list.getAdapter().getCount() == 5);
        assertTrue(String.valueOf(list.getAdapter().getItem(0)), String.valueOf(list.getAdapter().getItem(0)).contains("Pronóstico   (ahora)"));
        // Right inside the dialog moves to the next channel, whose guide is told apart by its
        // first programme.
        g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));   // otro canal
        Stand.until("la guía del siguiente", () -> list.getAdapter().getCount() == 5
                && String.valueOf(list.getAdapter().getItem(0)).contains("Entrevistas"));
        // Clicking a programme launches PlayerActivity at index 1, the channel now shown.
        list.performItemClick(null, 0, 0);
        Intent i = Stand.next(a);
        assertEquals(PlayerActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(1, i.getIntExtra("i", -1));
    }

    /** La primera vista del tipo t en v y sus hijas. */
    static <T extends View> T find(View v, Class<T> t) {
        // Depth-first search in child order; returns null when no view of the type exists.
        if (t.isInstance(v)) return t.cast(v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T e = find(((android.view.ViewGroup) v).getChildAt(i), t);
                if (e != null) return e;
            }
        return null;
    }
}
