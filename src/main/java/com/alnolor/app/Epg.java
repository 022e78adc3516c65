/*
 * Turns guide listings from panel JSON into Prog records and renders them as short text for the
 * player. parse keeps the array order, drops programs that have already ended or have no title,
 * and Base64-decodes title and description. format and now only look at the start of the list, so
 * they expect it in start-time order. They skip ended programs again because time passes after
 * parsing. Times are epoch seconds, and zero means unknown.
 */
package com.alnolor.app;

import android.util.Base64;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// Lectura y formato de la guía de programas (EPG).
final class Epg {
    private Epg() {
    }

    // Título y descripción llegan en Base64; si no se puede decodificar se deja el texto tal cual.
    static String b64(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        try {
            // Base64.DEFAULT decoding throws on input that is not Base64, and the catch then
            // returns the raw value untrimmed.
            return new String(Base64.decode(value, Base64.DEFAULT), "UTF-8").trim();
        } catch (Exception e) {
            return value;
        }
    }

    // Los horarios vienen como instante (epoch en segundos). Se muestran según la hora de esta tele.
    static String hhmm(long epochSeconds) {
        // Zero or negative means the time is unknown, so callers get an empty string and leave the
        // time out.
        if (epochSeconds <= 0) {
            return "";
        }
        // Seconds are multiplied by 1000 to get milliseconds and formatted in the device's default
        // time zone, e.g. 1700000000 becomes 1700000000000 ms.
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(epochSeconds * 1000L));
    }

    /**
     * One guide entry: start and end in epoch seconds, where zero means missing or unparsable,
     * plus the already decoded title and description.
     */
    static final class Prog {
        final long st;
        final long en;
        final String title;
        final String desc;

        Prog(long st, long en, String title, String desc) {
            this.st = st;
            this.en = en;
            this.title = title;
            this.desc = desc;
        }
    }

    static List<Prog> parse(Object data) {
        List<Prog> out = new ArrayList<>();
        if (!(data instanceof JSONObject)) {
            return out;
        }
        JSONArray arr = ((JSONObject) data).optJSONArray("epg_listings");
        if (arr == null) {
            return out;
        }
        long now = System.currentTimeMillis() / 1000L;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) {
                continue;
            }
            long start = Item.num(Item.s(o, "start_timestamp"));
            long end = Item.num(Item.s(o, "stop_timestamp"));
            // A program is dropped only when its end is known and already past. With now=1000,
            // end=900 is dropped, while end=0 is kept.
            if (end > 0 && end < now) {
                continue;
            }
            String title = b64(Item.s(o, "title"));
            if (!title.isEmpty()) {
                out.add(new Prog(start, end, title, b64(Item.s(o, "description"))));
            }
        }
        return out;
    }

    // Cuántos programas quedan desde el ahora (los ya terminados no cuentan).
    static int ahead(List<Prog> progs, long now) {
        int cuantos = 0;
        for (Prog p : progs) {
            // An end equal to now counts as finished, the same boundary format and now use.
            if (!(p.en > 0 && p.en <= now)) cuantos++;
        }
        return cuantos;
    }

    static String format(List<Prog> progs) {
        if (progs == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        long now = System.currentTimeMillis() / 1000L;
        int shown = 0;
        for (Prog p : progs) {
            // At most two lines are produced, for the current or next program and the one after
            // it.
            if (shown >= 2) {
                break;
            }
            if (p.en > 0 && p.en <= now) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('\n');
            }
            // The first line is "Ahora" only if it has already started (a start of 0 counts as
            // started), otherwise "Más tarde". The second line is always "Después".
            String tag = (shown == 0 && p.st <= now) ? "Ahora: " : (shown == 0 ? "Más tarde: " : "Después: ");
            sb.append(tag).append(p.title);
            String inicio = hhmm(p.st);
            String fin = hhmm(p.en);
            // The time range appears only when the start is known, and the end is added only if
            // known, e.g. "  (20:00–21:00)".
            if (!inicio.isEmpty()) {
                sb.append("  (").append(inicio)
                        .append(fin.isEmpty() ? "" : "–" + fin)
                        .append(')');
            }
            shown++;
        }
        return sb.toString();
    }

    // El programa que se emite ahora, con su hora de fin si se conoce.
    static String now(List<Prog> progs) {
        if (progs == null) {
            return "";
        }
        long ahora = System.currentTimeMillis() / 1000L;
        for (Prog p : progs) {
            if (p.en > 0 && p.en <= ahora) {
                continue;
            }
            // The first unfinished program has not started yet, so nothing is airing and the rest
            // of the list is not checked.
            if (p.st > ahora) {
                return "";
            }
            String fin = hhmm(p.en);
            return p.title + (fin.isEmpty() ? "" : "  · hasta " + fin);
        }
        return "";
    }
}
