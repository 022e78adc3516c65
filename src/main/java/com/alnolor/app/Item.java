package com.alnolor.app;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

// Una entrada del catálogo: canal en vivo, película o serie, armada desde su JSON.
public class Item implements Serializable {
    /**
     * String fields start as "" and not null; normName is the only field left null.
     */
    public String kind = "";
    public String id = "";
    public String name = "";
    public String icon = "";
    public String ext = "";
    public String catId = "";
    public String catName = "";
    public String rating = "";
    public String plot = "";
    public String year = "";
    public String genre = "";
    public String backdrop = "";
    public String cover = "";
    public String dur = "";
    public String sid = "";
    public String sname = "";
    public int num;
    public long pos;
    public long len;
    public boolean adult;
    public boolean seguir;
    public long added;
    public int season;
    public int episode;
    public String normName;

    // El valor como texto; vacío si falta, es null o dice "null".
    static String s(JSONObject o, String name) {
        // Non-string values are turned into text, so 42 becomes "42". The literal text "null" is
        // treated as missing.
        if (o == null || !o.has(name) || o.isNull(name)) {
            return "";
        }
        String value = String.valueOf(o.opt(name)).trim();
        return "null".equals(value) ? "" : value;
    }

    // El valor puede venir como texto o como lista de textos: devuelve el primero no vacío.
    static String first(Object o) {
        // Types other than a string or an array, such as numbers or null, give "".
        if (o instanceof String) {
            String value = ((String) o).trim();
            return "null".equals(value) ? "" : value;
        }
        JSONArray array = o instanceof JSONArray ? (JSONArray) o : null;
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                String value = array.optString(i, "").trim();
                if (!value.isEmpty() && !"null".equals(value)) {
                    return value;
                }
            }
        }
        return "";
    }

    // Solo guardamos el año como un número de 4 cifras (19xx/20xx) al comienzo del texto.
    static String year(String value) {
        // Only the first four characters are checked: "2019-05-01" gives "2019", while "1899" or
        // "99" give "".
        String year = value != null && value.length() >= 4 ? value.substring(0, 4) : "";
        return year.matches("(19|20)\\d\\d") ? year : "";
    }

    /**
     * Null, empty, decimal ("4.5") or non-numeric text gives 0.
     */
    static long num(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return 0L;
        }
    }

    // Arma el Item según el tipo: cada tipo lleva sus campos del JSON a los mismos campos comunes.
    // Devuelve null si la entrada no tiene id válido.
    static Item from(String kind, JSONObject o) {
        Item item = new Item();
        item.kind = kind;
        switch (kind) {
            case "live": {
                item.id = s(o, "stream_id");
                item.icon = s(o, "stream_icon");
                // The cast to int truncates values outside the int range.
                item.num = (int) num(s(o, "num"));
                item.added = num(s(o, "added"));
                break;
            }
            case "movie": {
                item.id = s(o, "stream_id");
                item.icon = s(o, "stream_icon");
                item.ext = s(o, "container_extension");
                item.rating = s(o, "rating");
                item.added = num(s(o, "added"));
                String y = s(o, "year");
                item.year = year(y);
                break;
            }
            // Any kind other than "live" or "movie" is read as a series.
            default: {
                item.id = s(o, "series_id");
                item.cover = s(o, "cover");
                item.icon = item.cover;
                item.plot = s(o, "plot");
                item.rating = s(o, "rating");
                item.genre = s(o, "genre");
                String y = s(o, "releaseDate");
                // "releaseDate" takes priority; "release_date" is used only when the first is
                // empty.
                if (y.isEmpty()) {
                    y = s(o, "release_date");
                }
                item.year = year(y);
                item.backdrop = first(o.opt("backdrop_path"));
                item.added = num(s(o, "last_modified"));
                break;
            }
        }
        // Callers must handle null for entries without an id.
        if (item.id.isEmpty()) {
            return null;
        }
        item.name = s(o, "name");
        item.catId = s(o, "category_id");
        // Every kind gets "mp4" when no extension was set, live channels and series included.
        if (item.ext.isEmpty()) {
            item.ext = "mp4";
        }
        return item;
    }

    /**
     * The kind prefix keeps equal ids of different kinds apart: "live:15" and "movie:15".
     */
    String key() {
        return kind + ':' + id;
    }
}
