/*
 * These Robolectric tests run under a landscape television resource configuration and use the stub
 * panel that Stand starts and resets. Each test signs in, loads the "live" section, launches
 * BrowseActivity on row 0 of that section, then drives it with clicks and key events while moving
 * the simulated main-looper clock forward. The first test covers the path where a first OK plays a
 * channel in the preview pane and a second OK goes full screen inside the same activity. The
 * second test covers the path where the running ExoPlayer is passed to PlayerActivity and comes
 * back through Nav.giveBack.
 */
package com.alnolor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;

import androidx.media3.common.Player;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** El recuadro de video de la lista de canales en una tele (trabajo 13). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class PreviewTest {
    Context ctx;

    /**
     * The order matters here: Stand.reset clears the panel data and the app's static state first,
     * the device is marked as a TV, and only then does sign-in happen and the live section load.
     */
    @Before public void setUp() throws Exception {
        Stand.reset();
        ctx = RuntimeEnvironment.getApplication();
        // This sets the mode that UiModeManager reports, apart from the "television" qualifier in
        // @Config, which only affects resource selection.
        shadowOf((UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        Prefs.put(ctx, "tipo", "tv");
        Stand.signIn(ctx, "hotel101", "clave101");
        // Stand.load returns the ok flag from the Data.load callback, so a failed live fetch stops
        // the test here instead of showing up as an empty list later.
        assertTrue(Stand.load(ctx, "live"));
    }

    /** Corre el reloj de a poco hasta que el recuadro esté listo. */
    static void ready(BrowseActivity a) throws Exception {
        // Stand.running checks the condition up to 400 times and moves the clock 50 ms between
        // checks, which allows about 20 s of simulated time before it fails with this message.
        Stand.running("el recuadro listo", () -> a.pp != null && a.pp.getPlaybackState() == Player.STATE_READY);
    }

    ActivityController<BrowseActivity> browse() {
        // Stand.launch calls setup(), so the activity is already created, started and resumed when
        // it is returned.
        return Stand.launch(BrowseActivity.class, new Intent(ctx, BrowseActivity.class).putExtra("kind", "live").putExtra("row", 0));
    }

    View channel(BrowseActivity a, int pos) {
        // The 20 ms advance lets the RecyclerView finish any pending layout.
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, which
        // would throw here.
        Stand.advance(20);
        return a.itemList.findViewHolderForAdapterPosition(pos).itemView;
    }

    @Test public void channelPlaysInThePaneAndGoesFullScreenInPlace() throws Exception {
        // The "full" key of the "tune" JSON preference selects the in-place full-screen path. The
        // second test sets "pase" instead and opens PlayerActivity on the second OK.
        Prefs.put(ctx, "tune", "{\"full\":\"lugar\"}");
        BrowseActivity a = browse().get();
        assertTrue(a.previewMode);
        assertEquals(View.VISIBLE, a.previewPane.getVisibility());
        // With touch mode off, requestFocus works on views that are focusable but not focusable in
        // touch mode, as it does with a remote.
        org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().setInTouchMode(false);   // control remoto
        channel(a, 0).requestFocus();
        channel(a, 0).performClick();
        ready(a);
        Stand.advance(1000);
        // The channel is fetched again here, so the check is made on the current view for position
        // 0 after playback has started.
        assertTrue("el foco sigue en el canal", channel(a, 0).isFocused());
        assertEquals(Stand.base() + "/media/live.ts", a.pvUrl);
        assertEquals("Noticias Uno", a.pvTitle.getText().toString());
        channel(a, 0).performClick();           // OK otra vez: pantalla completa acá
        assertTrue(a.enFull);
        assertEquals(View.GONE, a.itemList.getVisibility());
        // The 1500 ms advance lets any work posted after the digit key run before the test checks
        // which channel is playing.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2));
        Stand.advance(1500);
        assertEquals("Canal Dos Noticias", a.playing.name);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_GUIDE));
        // Stand.texts collects only the visible TextViews under the dialog's decor view.
        String guia = Stand.texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(guia, guia.contains("Canal Dos Noticias"));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // The third entry of the menu dialog, index 2, must be the 24-hour guide.
        assertEquals("Guía de 24 h", ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getListView().getAdapter().getItem(2));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        // Only the end state is asserted after the two BACK presses: full screen is closed and the
        // list is visible again.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));   // lista encima
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(a.enFull);
        assertEquals(View.VISIBLE, a.itemList.getVisibility());
    }

    @Test public void runningPlayerIsHandedToThePlayerAndBack() throws Exception {
        Prefs.put(ctx, "tune", "{\"pase\":\"si\"}");
        ActivityController<BrowseActivity> c = browse();
        BrowseActivity a = c.get();
        channel(a, 0).performClick();
        ready(a);
        // The reference is kept so later checks can use assertSame to confirm that the same
        // ExoPlayer instance moves between activities.
        androidx.media3.exoplayer.ExoPlayer running = a.pp;
        channel(a, 0).performClick();           // OK otra vez: al reproductor, con el mismo player
        // After the handoff, BrowseActivity must no longer hold the player in pp.
        assertNull(a.pp);
        Intent i = Stand.next(a);
        assertEquals(PlayerActivity.class.getName(), i.getComponent().getClassName());
        // The browse activity is paused and stopped before PlayerActivity starts, in the same
        // order as a real navigation.
        c.pause().stop();
        ActivityController<PlayerActivity> pc = Stand.launch(PlayerActivity.class, i);
        assertSame(running, pc.get().player);
        pc.pause().stop();
        // When PlayerActivity stops, it leaves the still-running player in Nav.giveBack.
        assertSame(running, Nav.giveBack.player);
        c.restart().resume();
        // When the browse activity restarts, it takes the player back and clears Nav.giveBack.
        assertSame("el recuadro lo recupera andando", running, a.pp);
        assertNull(Nav.giveBack);
    }
}
