/*
 * Shows one channel's upcoming programs in a dialog and lets the user switch channels or open one.
 * show checks the arguments and builds the views and the key listener, and open shows the dialog
 * before starting the first load. load bumps the generation counter, shows a placeholder row and
 * asks Data.progs for the programs. The callback ignores results that are stale or arrive after
 * the dialog closes. fill keeps shown and the adapter rows index for index, so getView and
 * describe can look up a row's Prog. Left and right call move, which jumps to another live item,
 * and a list click dismisses the dialog and hands the list and index to Pick.
 */
package com.alnolor.app;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

// Mini-guía en un diálogo: ◀ ▶ cambian de canal, ▲ ▼ recorren los programas y OK abre el canal
// elegido.
final class Guide {
    /**
     * Gets the whole channel list plus the chosen index, not the Item itself.
     */
    interface Pick {
        void pick(List<Item> channels, int channel);
    }

    private final Activity activity;
    private final List<Item> items;
    private final Pick pick;
    private int idx;
    private int gen; // sube en cada carga: si ya entró una más nueva, la vencida no pisa
    private final TextView head;
    private final TextView desc;
    private final ArrayAdapter<String> adapter;
    private final ListView listView;
    /**
     * After fill, holds the program for each adapter row at the same position. It is empty while
     * the placeholder or the "no guide" row is shown.
     */
    private final List<Epg.Prog> shown = new ArrayList<>();
    private AlertDialog dialog;

    private Guide(Activity activity, List<Item> items, int idx, Pick pick) {
        this.activity = activity;
        this.items = items;
        this.idx = idx;
        this.pick = pick;
        final float dp = activity.getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding((int) (16 * dp), (int) (16 * dp), (int) (16 * dp), (int) (8 * dp));

        head = new TextView(activity);
        head.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        head.setTypeface(Typeface.DEFAULT_BOLD);
        head.setTextColor(0xFFFFFFFF);

        TextView hint = new TextView(activity);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        hint.setTextColor(0xB3FFFFFF);
        hint.setText("◀ ▶ otro canal   ·   ▲ ▼ programas   ·   OK ver el canal");

        listView = new ListView(activity);
        listView.setDivider(null);
        listView.setSelector(android.R.drawable.list_selector_background);
        // Rows are restyled on every draw, and "on air" is recomputed then, so the bold row
        // follows the clock while the dialog stays open.
        adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>()) {
            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                TextView tv = (TextView) super.getView(position, convertView, parent);
                tv.setTextColor(0xFFFFFFFF);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                tv.setSingleLine(true);
                tv.setEllipsize(android.text.TextUtils.TruncateAt.END);
                long ahora = System.currentTimeMillis() / 1000L;
                // The bounds check covers the placeholder rows, which have no Prog. An unknown end
                // (0 or less) counts as still running.
                boolean vigente = position < shown.size() && shown.get(position).st <= ahora
                        && (shown.get(position).en <= 0 || shown.get(position).en > ahora);
                tv.setTypeface(vigente ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                return tv;
            }
        };
        listView.setAdapter(adapter);

        desc = new TextView(activity);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        desc.setTextColor(0xE6FFFFFF);
        desc.setMaxLines(3);
        desc.setEllipsize(android.text.TextUtils.TruncateAt.END);
        desc.setPadding(0, (int) (8 * dp), 0, 0);

        box.addView(head);
        box.addView(hint);
        // The list gets a fixed 55% of the screen height, e.g. 1080 px gives 594 px, so the
        // description below stays visible.
        int hList = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.55f);
        box.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, hList));
        box.addView(desc);

        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                describe(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // OK or a tap on any row opens the current channel, not the program that row shows.
        listView.setOnItemClickListener((parent, view, position, id) -> choose());

        dialog = new AlertDialog.Builder(activity).setView(box).create();
        // ◀ ▶ y los botones de canal se capturan en el diálogo, antes de que la lista los use.
        dialog.setOnKeyListener((d, keyCode, event) -> {
            // Only key-down is handled, so each press moves one channel; key-up is passed on.
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                move(-1);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
                move(+1);
                return true;
            }
            // Up, down and OK fall through to the list, which uses them to select programs or
            // click.
            return false;
        });
    }

    static void show(final Activity activity, List<Item> items, int idx, final Pick pick) {
        // Bad arguments show nothing, so later code can rely on idx being a valid index into a
        // non-empty list.
        if (items == null || items.isEmpty() || idx < 0 || idx >= items.size()) {
            return;
        }
        new Guide(activity, items, idx, pick).open();
    }

    private void open() {
        // Showing comes first because load's callback discards any result that arrives while the
        // dialog is not showing.
        dialog.show();
        load();
    }

    private void move(int direction) {
        int total = items.size();
        // Avanza hasta el siguiente canal en vivo, dando la vuelta a la lista.
        int j = idx;
        // At most total steps. If no item is "live", j comes back to idx after a full loop and the
        // same channel reloads. Adding total keeps the index positive going left, e.g. (0-1+5)%5 =
        // 4.
        for (int i = 0; i < total; i++) {
            j = (j + direction + total) % total;
            if ("live".equals(items.get(j).kind)) {
                break;
            }
        }
        idx = j;
        load();
    }

    private void choose() {
        dialog.dismiss();
        pick.pick(items, idx);
    }

    private void load() {
        Item canal = items.get(idx);
        // Each load gets its own generation number g, and only the reply whose g still equals gen
        // is shown.
        final int g = ++gen;
        // The channel number is shown only when positive.
        head.setText((canal.num > 0 ? canal.num + "  " : "") + canal.name);
        desc.setText("");
        shown.clear();
        adapter.clear();
        adapter.add("Cargando la guía…");
        Data.progs(activity, canal.id, list -> {
            if (g != gen || activity.isFinishing() || !dialog.isShowing()) {
                return; // ya cambió de canal, o cerró
            }
            fill(list);
        });
    }

    private void fill(List<Epg.Prog> progs) {
        shown.clear();
        adapter.clear();
        // Se saltan los programas terminados y los que empiezan más de un día después de ahora.
        long now = System.currentTimeMillis() / 1000L;
        for (Epg.Prog p : progs) {
            // Ended programs are skipped. The 24-hour cutoff uses break, not continue, so it
            // assumes programs in start order: with now=1000, a program starting at 87401 ends the
            // scan.
            if (p.en > 0 && p.en <= now) {
                continue;
            }
            if (p.st > now + 86400) {
                break;
            }
            shown.add(p);
        }
        // With nothing to show, shown stays empty, so describe and the bold styling have no
        // program to use.
        if (shown.isEmpty()) {
            adapter.add("Este canal no tiene guía por ahora.");
            desc.setText("");
            return;
        }
        Calendar hoy = Calendar.getInstance();
        int diaHoy = hoy.get(Calendar.DAY_OF_YEAR);
        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm", Locale.getDefault());
        int enfocado = 0; // el programa en el aire queda seleccionado y su descripción a la vista
        for (int i = 0; i < shown.size(); i++) {
            Epg.Prog p = shown.get(i);
            Calendar diaProg = Calendar.getInstance();
            diaProg.setTimeInMillis(p.st * 1000L);
            // A program yet to start on a different day of the year from today is marked "mañ ".
            String dia = p.st > now && diaProg.get(Calendar.DAY_OF_YEAR) != diaHoy ? "mañ " : "";
            // An unknown start gives no time, and the end is added only if known, e.g. "mañ
            // 00:30–01:00".
            String horario = p.st > 0 ? dia + fmt.format(new Date(p.st * 1000L))
                    + (p.en > 0 ? "–" + fmt.format(new Date(p.en * 1000L)) : "") : "";
            // Ended programs were already removed, so a started one is airing now (a start of 0
            // counts as started). The last one found gets the focus.
            boolean enAire = p.st <= now;
            adapter.add((enAire ? "▶ " : "   ") + horario + "   " + p.title + (enAire ? "   (ahora)" : ""));
            if (enAire) {
                enfocado = i;
            }
        }
        listView.requestFocus(); // foco en la lista para que ▲ ▼ elijan los programas
        // describe is called directly so the on-air program's description shows now, without
        // waiting on the selection listener.
        listView.setSelection(enfocado);
        describe(enfocado);
    }

    private void describe(int pos) {
        // Out-of-range positions, such as placeholder rows, clear the description.
        if (pos >= 0 && pos < shown.size()) {
            String d = shown.get(pos).desc;
            desc.setText(d == null ? "" : d);
        } else {
            desc.setText("");
        }
    }
}
