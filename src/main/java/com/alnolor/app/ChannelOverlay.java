/*
 * Builds a channel-list panel entirely in code and adds it, hidden, to the activity's content
 * frame. show loads a list and sets both the highlighted row (selected) and the bold row (playing)
 * to the current channel. The host passes key events to onKey, which moves the selection, picks a
 * channel or closes the panel. An 8-second main-thread timer closes the panel automatically and
 * restarts on every show and move. choose calls the Pick callback only for a row other than the
 * one playing.
 */
package com.alnolor.app;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

// Selector de canal dibujado encima del reproductor: lista vertical con la
// selección resaltada y el canal en emisión en negrita. Flechas y canal/página
// arriba/abajo mueven la selección, OK elige, Atrás e izquierda/derecha cierran.
final class ChannelOverlay {
    /**
     * Receives the whole list plus the chosen index, so the host can step through neighbouring
     * channels afterwards.
     */
    interface Pick { void pick(List<Item> channels, int pos); }

    private final Activity activity;
    private final Pick pick;
    private final float density;
    private final FrameLayout box; // raíz del panel
    private final ListView listView;

    /**
     * Starts empty so the adapter reports zero rows and move does nothing before the first show.
     */
    private List<Item> channels = new ArrayList<>();
    /**
     * selected is the highlighted row moved by keys; playing is the bolded row and changes only in
     * show.
     */
    private int selected, playing;
    /**
     * Set on the Back key-down; the matching key-up arrives after the panel is already hidden and
     * is consumed here instead of reaching the host.
     */
    private boolean eatBackUp; // Atrás cerró el panel: se come el key-up pareado

    private final Adapter adapter = new Adapter();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance so removeCallbacks in hide and touch can cancel the pending
     * auto-close.
     */
    private final Runnable autoHide = this::hide;

    ChannelOverlay(Activity activity, Pick pick) {
        this.activity = activity; this.pick = pick;
        density = activity.getResources().getDisplayMetrics().density;
        ViewGroup content = activity.findViewById(android.R.id.content);

        box = new FrameLayout(activity);
        box.setBackgroundColor(0xEB0B0F17); // velo oscuro translúcido
        box.setVisibility(View.GONE);

        listView = new ListView(activity);
        listView.setDivider(null);
        // Sin foco propio: las teclas llegan por onKey desde el host.
        listView.setFocusable(false);
        // Rows cannot take focus either, so the highlight comes only from the selected index drawn
        // in getView.
        listView.setItemsCanFocus(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((p, v, pos, id) -> choose(pos));
        int pad = (int)(8 * density);
        listView.setPadding(0, pad, 0, pad);
        listView.setClipToPadding(false);
        box.addView(listView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Example: with density 2 on a 1920 px screen the width is min(880, 1056) = 880 px; on a
        // 1280 px screen it is min(880, 704) = 704 px.
        int w = (int) Math.min(440 * density,
                activity.getResources().getDisplayMetrics().widthPixels * 0.55f);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START);
        content.addView(box, lp);
    }

    boolean shown() { return box.getVisibility() == View.VISIBLE; }

    void show(List<Item> chs, int current) {
        if (chs == null || chs.isEmpty() || App.dead(activity)) return;
        channels = chs;
        // Clamped into range: current 50 with 20 channels selects 19, and -3 selects 0.
        selected = playing = Math.max(0, Math.min(chs.size()-1, current));
        adapter.notifyDataSetChanged();
        box.setVisibility(View.VISIBLE);
        box.bringToFront();
        // Posted so the ListView has been laid out and has a height; the selected row is then
        // placed a third of the way down.
        listView.post(() -> listView.setSelectionFromTop(selected,
                Math.max(0, listView.getHeight() / 3)));
        touch();
    }

    void hide() { box.setVisibility(View.GONE); handler.removeCallbacks(autoHide); }

    // true = evento consumido por el panel.
    boolean onKey(KeyEvent e) {
        int kc = e.getKeyCode();
        // This check comes before shown() because the panel was already hidden on key-down when
        // this key-up arrives.
        if (kc == KeyEvent.KEYCODE_BACK && e.getAction() == KeyEvent.ACTION_UP && eatBackUp) {
            eatBackUp = false; return true;
        }
        if (!shown()) return false;
        // Swallowing the up and repeat events of the panel keys keeps the host from seeing only
        // half of a press the panel handled.
        if (e.getAction() != KeyEvent.ACTION_DOWN)
            // los eventos que no son key-down de las teclas del panel también se consumen
            return kc == KeyEvent.KEYCODE_DPAD_UP || kc == KeyEvent.KEYCODE_DPAD_DOWN
                    || kc == KeyEvent.KEYCODE_DPAD_LEFT || kc == KeyEvent.KEYCODE_DPAD_RIGHT
                    || kc == KeyEvent.KEYCODE_DPAD_CENTER || kc == KeyEvent.KEYCODE_ENTER
                    || kc == KeyEvent.KEYCODE_BACK || kc == KeyEvent.KEYCODE_CHANNEL_UP
                    || kc == KeyEvent.KEYCODE_CHANNEL_DOWN || kc == KeyEvent.KEYCODE_PAGE_UP
                    || kc == KeyEvent.KEYCODE_PAGE_DOWN;
        switch (kc) {
            case KeyEvent.KEYCODE_DPAD_UP:        move(-1); return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:      move(1);  return true;
            case KeyEvent.KEYCODE_CHANNEL_UP:
            // Channel and page keys jump 8 rows at a time.
            case KeyEvent.KEYCODE_PAGE_UP:        move(-8); return true;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
            case KeyEvent.KEYCODE_PAGE_DOWN:      move(8);  return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:          choose(selected); return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:     hide(); return true;
            // Only Back sets eatBackUp; left and right close the panel without it, so their key-up
            // is swallowed by the check below only while the panel is still shown.
            case KeyEvent.KEYCODE_BACK:           eatBackUp = true; hide(); return true;
            default:                              return false;
        }
    }

    private void choose(int pos) {
        // The panel is hidden before the callback so the host starts playback with the overlay
        // already gone.
        hide();
        if (pos >= 0 && pos < channels.size() && pos != playing)
            pick.pick(channels, pos);        // pos == playing: solo se cierra
    }

    private void move(int delta) {
        if (channels.isEmpty()) return;
        // Example: selected 3 with move(-8) gives 0; with 19 channels, selected 15 with move(8)
        // gives 18.
        selected = Math.max(0, Math.min(channels.size()-1, selected + delta));
        // A full refresh is needed because the highlight is drawn in getView by comparing each row
        // with selected.
        adapter.notifyDataSetChanged();
        // si la selección llega al borde o sale de vista, se reubica a un tercio del alto
        int first = listView.getFirstVisiblePosition(), last = listView.getLastVisiblePosition();
        // Using <= and >= also catches edge rows that are only partly visible, so the selection
        // never sits at the very top or bottom.
        if (selected <= first || selected >= last)
            listView.setSelectionFromTop(selected, Math.max(0, listView.getHeight() / 3));
        touch();                             // reinicia el auto-cierre
    }

    private void touch() {                   // reprograma el cierre automático a 8 s
        // Removing first keeps at most one auto-close pending, so each call pushes the close 8
        // seconds after the latest activity.
        handler.removeCallbacks(autoHide);
        handler.postDelayed(autoHide, 8000);
    }

    /**
     * View holder stored as the row tag, so a recycled row reuses its views instead of looking
     * them up again.
     */
    private static final class Row { TextView num, name; ImageView logo; }

    private final class Adapter extends BaseAdapter {
        @Override public int getCount() { return channels.size(); }
        @Override public Object getItem(int pos) { return channels.get(pos); }
        @Override public long getItemId(int pos) { return pos; }

        @Override
        public View getView(int pos, View cv, ViewGroup parent) {
            Row h;
            View row;
            // New rows are built in code as number, logo and name; the name takes the remaining
            // width through its weight of 1.
            if (cv == null) {
                h = new Row();
                LinearLayout l = new LinearLayout(activity);
                row = l;
                l.setOrientation(LinearLayout.HORIZONTAL);
                l.setGravity(Gravity.CENTER_VERTICAL);
                int p = (int)(12*density);
                l.setPadding(p, 0, p, 0);
                l.setMinimumHeight((int)(52*density));

                h.num = new TextView(activity);
                h.num.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                h.num.setTextColor(0xFF9AA4B2);
                h.num.setMinWidth((int)(40*density));

                h.logo = new ImageView(activity);
                h.logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                        (int)(56*density), (int)(34*density));
                llp.setMargins((int)(6*density), 0, (int)(12*density), 0);

                h.name = new TextView(activity);
                h.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                h.name.setSingleLine(true);
                h.name.setEllipsize(TextUtils.TruncateAt.END);

                l.addView(h.num);
                l.addView(h.logo, llp);
                l.addView(h.name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                // The tag is what lets the else branch get the Row back from a recycled view.
                row.setTag(h);
            } else {
                h = (Row) cv.getTag();
                row = cv;
            }

            Item it = channels.get(pos);
            // A number of 0 or less shows an empty cell, keeping the 40dp column so names stay
            // aligned.
            h.num.setText(it.num > 0 ? String.valueOf(it.num) : "");
            h.name.setText(it.name);
            boolean sel = (pos == selected);
            row.setBackgroundColor(sel ? 0xFF2F6FED : 0x00000000); // fondo azul en la selección
            h.name.setTextColor(sel ? 0xFFFFFFFF : 0xFFE6EAF0);
            // Bold marks the channel that was playing when the panel opened, independent of the
            // blue selection.
            h.name.setTypeface(null, pos == playing ? Typeface.BOLD : Typeface.NORMAL);
            Logos.into(activity, h.logo, it);
            return row;
        }
    }
}
