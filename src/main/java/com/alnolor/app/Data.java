package com.alnolor.app;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Catálogo cargado UNA vez por tipo y compartido por toda la app: todas las
 * pantallas y el buscador leen de la misma memoria.
 *
 * Caché a disco: un archivo por tipo; mientras tenga menos de VIGENCIA se lee
 * el archivo en vez de la red, y si la red falla se sirve el catálogo viejo.
 * Un EPG vacío se reintenta al rato (EPG_TTL_VACIA).
 */
public final class Data {

    /** Vigencia del caché a disco: 24 h. */
    static final long VIGENCIA = 86400000L;

    /** Filas por tipo ("live","movie","series"). */
    static final Map<String, List<Row>> rows = new HashMap<>();
    static final Map<String, List<Item>> all = new HashMap<>();
    /** Detalle de get_vod_info (memoria). */
    static final Map<String, JSONObject> info = new HashMap<>();
    /** EPG por canal: stream_id -> [hora de búsqueda, programas]. */
    static final Map<String, Object[]> epg = new HashMap<>();
    /** Estado de "cargando" y callbacks esperando carga, por tipo. */
    static final Map<String, Boolean> loading = new HashMap<>();
    static final Map<String, List<Done>> waiting = new HashMap<>();
    /** Ids de ítems en categorías adultas, por tipo. */
    static final Map<String, Set<String>> adultIds = new HashMap<>();

    /** Marca la categoría adulta por palabra (con/sin tilde, XXX, 18+, "for adults"). */
    static final Pattern ADULT = Pattern.compile(
            "(?i)(adult|xxx|\\+\\s?18|18\\s?\\+|porn|er[oó]tic|for\\s+adults)");

    static String abierta = "";

    static boolean isAdultName(String name) {
        return name != null && ADULT.matcher(name).find();
    }

    /** ¿Es de categoría adulta? Episodios por su serie, el resto por id de su tipo. */
    static boolean isAdult(Item it) {
        if (it == null) return false;
        if (it.adult) return true;
        if ("episode".equals(it.kind)) {
            Set<String> s = adultIds.get("series");
            // Episodes are checked against the adult ids of their series, by sid.
            return s != null && s.contains(it.sid);
        }
        Set<String> s = adultIds.get(it.kind);
        return s != null && s.contains(it.id);
    }
    private Data() {}

    /** Vacía el catálogo, el detalle y el EPG en memoria. */
    static void clear() {
        rows.clear();
        all.clear();
        info.clear();
        epg.clear();
        // loading and waiting are kept, so loads already running still finish and fill the maps
        // again.
        adultIds.clear();
    }

    /** Suelta de memoria los otros tipos que no se estén cargando, y el detalle de VOD. */
    static void soltarOtras(String llevar) {
        for (String k : new String[]{"movie", "series"}) {
            if (k.equals(llevar) || Boolean.TRUE.equals(loading.get(k))) continue;
            // Only live is never released here. Movie or series stays if it is the one being
            // opened or is still loading, so a running worker's result is not dropped.
            rows.remove(k);
            all.remove(k);
        }
        // VOD detail is always dropped, even when no type is released.
        info.clear();
    }

    public interface Done { void done(boolean ok, int code); }

    /** Carga el catálogo de ese tipo: sirve la caché a disco si está vigente; si
     *  no, baja de la red con reintentos, failover y un token nuevo; si todo
     *  falla por red o servidor, sirve el caché viejo si lo hay. */
    static void load(Context ctx, String kind, Done done) {
        // An already loaded type answers at once with 200 and does not check the disk cache age.
        if (rows.containsKey(kind)) { done.done(true, 200); return; }
        List<Done> w = waiting.get(kind);
        if (w == null) { w = new ArrayList<>(); waiting.put(kind, w); }
        w.add(done);
        // Only the first caller starts the worker. Later callers just queue and are answered by
        // the single UI-thread post that drains waiting.
        if (Boolean.TRUE.equals(loading.get(kind))) return;
        loading.put(kind, true);

        // The worker keeps the application context, not the caller's, so a closed screen is not
        // held until the download ends.
        final Context app = ctx.getApplicationContext();
        Api.EX.execute(() -> {
            List<Row> built = null;
            int code = 200;
            List<Item> items = new ArrayList<>();
            Set<String> adults = new HashSet<>();
            Auth.ensure(app);
            // edad returns Long.MAX_VALUE when the file is missing or the clock went back, which
            // forces a download.
            if (guardable(kind) && edad(app, kind) < VIGENCIA) {
                // A corrupt or cut cache is not fatal. The partial lists are cleared and the code
                // falls through to the network.
                try { built = leer(app, kind, items, adults); }
                catch (Throwable e) { items.clear(); adults.clear(); }
            }
            // Fallo de red (code 0) o de servidor (5xx): hasta tres intentos;
            // tras el primero una pausa, tras el segundo failover si se puede.
            for (int at = 0; at < 3 && built == null; at++) {
                try {
                    items.clear();
                    adults.clear();
                    built = bajar(app, kind, items, adults, true);
                    code = 200;
                } catch (Api.HttpError e) {
                    code = e.code;
                } catch (Throwable e) {
                    code = 0;        // timeout / red caída
                }
                if (built != null) break;
                // A 4xx response stops retrying at once. Only code 0 and 5xx reach the pause or
                // the failover.
                if (code != 0 && code < 500) break;
                if (at == 0) {
                    try { Thread.sleep(1500); } catch (InterruptedException ie) { }
                } else if (at == 1 && Prefs.canFailover(app)) {
                    Prefs.failover(app);
                    Auth.ensure(app);
                } else break;
            }
            // A 401 or a network failure never gets the token retry. Other 4xx codes and 5xx codes
            // that outlasted the retries do.
            if (built == null && code != 401 && code != 0 && !Prefs.direct(app)) {
                // Se recicla el token y se baja UNA vez más.
                Prefs.put(app, "tok", "");
                if (Auth.ensure(app)) {
                    try {
                        items.clear();
                        adults.clear();
                        built = bajar(app, kind, items, adults, true);
                        code = 200;
                    } catch (Api.HttpError e) {
                        code = e.code;
                    } catch (Throwable e) {
                        code = 0;
                    }
                }
            }
            // Último recurso: la red caída no debe dejar la tele en blanco si se vio antes.
            if (built == null && guardable(kind) && (code == 0 || code >= 500)) {
                items.clear();
                adults.clear();
                try { built = leer(app, kind, items, adults); }
                catch (Throwable e) { built = null; }
            }
            final List<Row> fin = built;
            // A load served from the stale cache still reports 200.
            final int fcode = fin != null ? 200 : code;
            Api.UI.post(() -> {
                // The flag is cleared before the callbacks run. A callback that calls load again
                // after a failure starts a fresh attempt instead of queuing forever.
                loading.put(kind, false);
                if (fin != null) {
                    // These maps are only written here, on the UI thread, and the screens read
                    // them there too.
                    rows.put(kind, fin);
                    all.put(kind, items);
                    adultIds.put(kind, adults);
                    // Cantidad de ítems del catálogo.
                    Prefs.put(app, "cuenta_" + kind, String.valueOf(items.size()));
                }
                List<Done> pend = waiting.remove(kind);
                if (pend != null) for (Done d : pend) d.done(fin != null, fcode);
            });
        });
    }

    // ---- caché a disco ---------------------------------------------------

    static boolean guardable(String kind) {
        return "movie".equals(kind) || "series".equals(kind);
    }

    /** Por hash del usuario para que cambiar de cuenta no muestre la anterior. */
    static File archivo(Context ctx, String kind) {
        // The file name carries the user hash in hex, so a user whose hash is 0x1f gets
        // "catalogo-movie-1f.txt".
        return new File(ctx.getFilesDir(), "catalogo-" + kind
                + "-" + Integer.toHexString(Prefs.user(ctx).hashCode()) + ".txt");
    }

    /** Edad de ese archivo; "vencido" si no hay o la hora volvió atrás. */
    static long edad(Context ctx, String kind) {
        File f = archivo(ctx, kind);
        if (!f.exists()) return Long.MAX_VALUE;
        long e = System.currentTimeMillis() - f.lastModified();
        return e < 0 ? Long.MAX_VALUE : e;
    }

    /** Borra todo el catálogo en disco. */
    static void borrarCatalogo(Context ctx) {
        File[] fs = ctx.getFilesDir().listFiles();
        if (fs == null) return;
        // This also removes leftover .tmp files, since they share the prefix.
        for (File f : fs) if (f.getName().startsWith("catalogo-")) f.delete();
    }

    /** Campos que se guardan en el caché a disco, por tipo. */
    static final String[] GUARDA_PELI = {
            "stream_id", "stream_icon", "container_extension", "rating",
            "added", "year", "name", "category_id"};
    static final String[] GUARDA_SERIE = {
            "series_id", "cover", "plot", "rating", "genre",
            "releaseDate", "release_date", "last_modified", "name", "category_id"};

    static JSONObject compacto(String kind, JSONObject o) {
        JSONObject c = new JSONObject();
        try {
            String[] campos = "movie".equals(kind) ? GUARDA_PELI : GUARDA_SERIE;
            for (String k : campos) {
                Object v = o.opt(k);
                // Missing and JSON-null fields are both left out to keep cache lines short.
                if (v != null && v != JSONObject.NULL) c.put(k, v);
            }
            // Series: solo el primer backdrop (Item.first()).
            if ("series".equals(kind)) {
                String bp = Item.first(o.opt("backdrop_path"));
                if (!bp.isEmpty()) c.put("backdrop_path", bp);
            }
        } catch (Exception ignored) { }
        return c;
    }

    // ---- bajada / lectura / armado ---------------------------------------

    /** Baja categorías + ítems y, si el tipo es guardable, los escribe al caché
     *  compacto a medida que llegan. Con construir arma las filas y las
     *  devuelve; sin construir no guarda Items y devuelve null. */
    static List<Row> bajar(Context ctx, String kind, List<Item> out,
                           Set<String> adults, boolean construir) throws Exception {
        String cat = kind.equals("live") ? "get_live_categories"
                : kind.equals("movie") ? "get_vod_categories" : "get_series_categories";
        String act = kind.equals("live") ? "get_live_streams"
                : kind.equals("movie") ? "get_vod_streams" : "get_series";
        Object catJson = Api.fetchJson(Prefs.api(ctx, "action=" + cat), null);
        List<Item> filtrada = construir ? new ArrayList<Item>() : null;
        Guardador g = guardable(kind) ? new Guardador(ctx, kind, catJson) : null;
        try {
            Api.fetchArray(Prefs.api(ctx, "action=" + act), o -> {
                if (construir) {
                    Item it = Item.from(kind, o);
                    if (it != null) filtrada.add(it);
                }
                if (g != null) g.linea(compacto(kind, o));
            });
        } catch (Exception e) {
            // An interrupted download deletes only the .tmp. The last complete cache file is left
            // as it was.
            if (g != null) g.cortar();
            throw e;
        }
        if (g != null) {
            g.cerrar();
            // Without construir no Items exist, so the count saved is the number of lines written.
            if (!construir && g.n > 0) Prefs.put(ctx, "cuenta_" + kind, String.valueOf(g.n));
        }
        return construir ? buildItems(kind, catJson, filtrada, out, adults) : null;
    }

    /** Lee el caché línea por línea (UTF-8 explícito) y arma las filas. Archivo
     *  vacío, cortado o con una línea no-JSON -> excepción. */
    static List<Row> leer(Context ctx, String kind, List<Item> out, Set<String> adults) throws Exception {
        BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(archivo(ctx, kind)), "UTF-8"), 65536);
        try {
            String cabecera = r.readLine();
            if (cabecera == null) throw new IOException("vacia");
            JSONArray catJson = new JSONArray(cabecera);
            List<Item> filt = new ArrayList<>();
            String linea;
            while ((linea = r.readLine()) != null) {
                if (linea.isEmpty()) continue;
                if (linea.equals("#fin")) {
                    // A "#fin" with no usable items is treated as a corrupt file.
                    if (filt.isEmpty()) throw new IOException("cortada");
                    return buildItems(kind, catJson, filt, out, adults);
                }
                Item it = Item.from(kind, new JSONObject(linea));
                if (it != null) filt.add(it);
            }
            // Reaching the end without "#fin" means the writer stopped before cerrar.
            throw new IOException("cortada");   // falta el "#fin"
        } finally {
            r.close();
        }
    }

    /** Escritura EN STREAMING: línea 1 = categorías, una línea por ítem,
     *  "#fin" al cerrar bien. Se escribe a un .tmp que solo reemplaza al
     *  archivo al cerrar bien; ante un error el .tmp se descarta. Con poco
     *  espacio libre no se escribe. */
    static final class Guardador {
        final File tmp, fin;
        Writer w;
        int n;
        Guardador(Context ctx, String kind, Object catJson) {
            fin = archivo(ctx, kind);
            tmp = new File(fin.getPath() + ".tmp");
            // A negative free-space value skips the check and writing goes ahead. Below 60 MB
            // nothing is written and the old file stays.
            if (Limpieza.libreMB(ctx) >= 0 && Limpieza.libreMB(ctx) < 60) return;  // casi lleno: no escribir
            try {
                w = new BufferedWriter(new OutputStreamWriter(
                        new FileOutputStream(tmp), "UTF-8"), 65536);
                // A category payload that is not an array is stored as "[]", so leer can always
                // parse the first line.
                w.write(catJson instanceof JSONArray ? catJson.toString() : "[]");
                w.write('\n');
            } catch (Throwable e) { cortar(); }
        }
        void linea(JSONObject o) {
            if (w == null) return;
            try { w.write(o.toString()); w.write('\n'); n++; } catch (Throwable e) { cortar(); }
        }
        void cerrar() {
            try {
                if (w != null) {
                    w.write("#fin\n");
                    w.close();
                    w = null;
                    // With zero item lines the .tmp is dropped and the previous cache file is
                    // kept.
                    if (n <= 0) { tmp.delete(); return; }
                    // If the rename fails after this delete, no cache file is left. edad then
                    // reports it as expired and the next load downloads.
                    fin.delete();
                    if (!tmp.renameTo(fin)) tmp.delete();
                }
            } catch (Throwable e) { cortar(); }
        }
        void cortar() {
            try { if (w != null) w.close(); } catch (Throwable ignored) { }
            w = null;
            tmp.delete();
        }
    }

    /** Si el caché de películas o series tiene más de VIGENCIA (o no existe) y
     *  ese tipo no está en memoria ni cargándose, lo baja a disco en segundo
     *  plano; al terminar, reanuda las cargas que quedaron esperando. */
    static void guardarSiViejo(Context ctx) {
        final Context app = ctx.getApplicationContext();
        final List<String> kinds = new ArrayList<>();
        for (String k : new String[]{"movie", "series"}) {
            if (edad(app, k) >= VIGENCIA && !rows.containsKey(k)
                    && !Boolean.TRUE.equals(loading.get(k))) {
                kinds.add(k);
                // While this flag is set, load() calls for the type only queue in waiting. The
                // post below re-runs them so they read the new disk file instead of downloading
                // twice.
                loading.put(k, true);   // guarda contra entradas concurrentes
            }
        }
        if (kinds.isEmpty()) return;
        Api.EX.execute(() -> {
            Auth.ensure(app);
            for (String kind : kinds) {
                // A failed background download is ignored. The re-run loads then find the cache
                // still old and download themselves.
                try { bajar(app, kind, null, null, false); } catch (Throwable ignored) { }
                // Las cargas que esperaban este tipo arrancan ahora.
                Api.UI.post(() -> {
                    loading.put(kind, false);
                    List<Done> pend = waiting.remove(kind);
                    // Each waiter re-enters load. The first starts a worker and the rest queue
                    // behind it.
                    if (pend != null) for (Done d : pend) load(app, kind, d);
                });
            }
        });
    }

    static List<Row> build(String kind, Object catJson, Object itemsJson,
                           List<Item> out, Set<String> adults) {
        List<Item> items = new ArrayList<>();
        if (itemsJson instanceof JSONArray) {
            JSONArray ja = (JSONArray) itemsJson;
            for (int i = 0; i < ja.length(); i++) {
                JSONObject o = ja.optJSONObject(i);
                if (o == null) continue;
                Item it = Item.from(kind, o);
                if (it != null) items.add(it);
            }
        }
        return buildItems(kind, catJson, items, out, adults);
    }

    static List<Row> buildItems(String kind, Object catJson,
                                List<Item> items, List<Item> out, Set<String> adults) {
        LinkedHashMap<String, String> catNames = new LinkedHashMap<>();
        if (catJson instanceof JSONArray) {
            JSONArray cats = (JSONArray) catJson;
            for (int i = 0; i < cats.length(); i++) {
                JSONObject c = cats.optJSONObject(i);
                if (c != null)
                    catNames.put(Item.s(c, "category_id"), Item.s(c, "category_name"));
            }
        }

        LinkedHashMap<String, List<Item>> byCat = new LinkedHashMap<>();
        // Rows are pre-seeded in the server's category order. Items whose category is not listed
        // get rows appended after them, in the order first seen.
        for (String id : catNames.keySet()) byCat.put(id, new ArrayList<Item>());
        // Categorías adultas: sus ítems quedan fuera de "Recién agregadas" y de
        // out, y sus ids se guardan en adults.
        for (Item it : items) {
            String cn = catNames.get(it.catId);
            it.catName = cn != null ? cn : "";
            it.normName = norm(it.name);   // sin tildes, para buscar rápido
            it.adult = Data.isAdultName(it.catName);
            // Adult items go only to adults and never to out. Since all holds out, search and find
            // never return them.
            if (it.adult) { adults.add(it.id); }
            else out.add(it);             // "Recién agregadas" sin adultos
            List<Item> l = byCat.get(it.catId);
            if (l == null) { l = new ArrayList<>(); byCat.put(it.catId, l); }
            l.add(it);
        }

        // REC puts the newest added first. CAN sorts live channels by ascending number.
        final Comparator<Item> REC = (a, b) -> Long.compare(b.added, a.added);
        final Comparator<Item> CAN = (a, b) -> Integer.compare(a.num, b.num);
        boolean live = kind.equals("live");

        List<Row> rows = new ArrayList<>();
        if (!live && !out.isEmpty()) {
            List<Item> ord = new ArrayList<>(out);
            Collections.sort(ord, REC);
            // "Recién agregadas" is capped at 40 items. A list of 120 movies shows the newest 40.
            List<Item> recent = ord.size() > 40 ? new ArrayList<>(ord.subList(0, 40)) : ord;
            rows.add(new Row("Recién agregadas", recent));
        }
        for (Map.Entry<String, List<Item>> e : byCat.entrySet()) {
            List<Item> list = e.getValue();
            if (list.isEmpty()) continue;
            Collections.sort(list, live ? CAN : REC);
            String nm = catNames.get(e.getKey());
            // Fila adulta: título con 🔒 y locked=true.
            if (Data.isAdultName(nm)) {
                rows.add(new Row("🔒 " + nm, list, true));
            } else {
                if (nm == null || nm.isEmpty()) nm = "Otros";
                rows.add(new Row(nm, list));
            }
        }
        return rows;
    }

    public static final class Row {
        public final String title;
        public final List<Item> items;
        public final boolean locked;   // solo las filas adultas
        public Row(String t, List<Item> i) { this(t, i, false); }
        public Row(String t, List<Item> i, boolean l) { title = t; items = i; locked = l; }
    }

    // ---- información y EPG con caché en memoria ---------------------------

    interface InfoCb { void got(JSONObject info); }

    static String norm(String s) {
        if (s == null) return "";
        String n = Normalizer.normalize(s.toLowerCase(),
                Normalizer.Form.NFD);
        // NFD splits letters from their accents, so "Canción" becomes "cancion".
        return n.replaceAll("\\p{M}", "");   // sin tildes
    }

    static List<Item> search(String kind, String query, int limit) {
        List<Item> hits = new ArrayList<>();
        List<Item> src = all.get(kind);
        if (src == null) return hits;
        // An empty query matches every name as a prefix, so the first limit items are returned in
        // catalog order.
        String q = norm(query).trim();
        List<Item> startsWith = new ArrayList<>();
        for (Item it : src) {
            String n = it.normName != null ? it.normName : norm(it.name);
            if (n.startsWith(q)) startsWith.add(it);
            else if (n.contains(q)) hits.add(it);
        }
        startsWith.addAll(hits);
        // Prefix matches come before substring matches, each kept in catalog order.
        return startsWith.size() > limit ? new ArrayList<>(startsWith.subList(0, limit)) : startsWith;
    }

    /** Ítem de la lista ya cargada por id o null. */
    static Item find(String kind, String id) {
        List<Item> src = all.get(kind);
        if (src != null) for (Item it : src) if (it.id.equals(id)) return it;
        return null;
    }

    /** Canal en vivo ya cargado por id o null. */
    static Item findLive(String id) {
        List<Item> src = all.get("live");
        if (src != null) for (Item it : src) if (it.id.equals(id)) return it;
        return null;
    }

    static void vodInfo(Context ctx, String vodId, InfoCb cb) {
        // The "m" prefix keeps VOD detail keys apart inside info.
        final String key = "m" + vodId;
        if (info.containsKey(key)) { cb.got(info.get(key)); return; }
        Api.json(Prefs.api(ctx, "action=get_vod_info&vod_id=" + vodId), null, new Api.Cb() {
            @Override public void ok(Object r) {
                JSONObject inf = r instanceof JSONObject ? ((JSONObject) r).optJSONObject("info") : null;
                if (inf == null) inf = new JSONObject();
                // Errors are not cached, so a failed request is retried on the next call.
                info.put(key, inf);   // cachea incluso vacío
                cb.got(inf);
            }
            @Override public void err(int code) { cb.got(null); }
        });
    }

    // ---- EPG ---------------------------------------------------------------

    static final long EPG_TTL = 30 * 60 * 1000L;
    /** TTL de una guía VACIA: 10 min. */
    static final long EPG_TTL_VACIA = 10 * 60 * 1000L;

    /** Programas cacheados de ese canal, o null si no hay registro. */
    static List<Epg.Prog> epgCached(String streamId) {
        Object[] e = epg.get(streamId);
        if (e == null) return null;
        @SuppressWarnings("unchecked") List<Epg.Prog> p = (List<Epg.Prog>) e[1];
        return p;
    }

    static boolean epgFresh(String streamId) {
        Object[] e = epg.get(streamId);
        if (e == null) return false;
        List<Epg.Prog> p = epgCached(streamId);
        // e[0] always holds the boxed System.currentTimeMillis() stored by shortEpg.
        long age = System.currentTimeMillis() - (Long) e[0];
        // An empty guide is requested again after 10 minutes. A non-empty one lasts 30 minutes and
        // needs at least two programs still ahead.
        if (p == null || p.isEmpty()) return age < EPG_TTL_VACIA;
        // Con menos de dos programas por delante la guía ya no sirve.
        long ahora = System.currentTimeMillis() / 1000;
        return age < EPG_TTL && Epg.ahead(p, ahora) >= 2;
    }

    /** Guía completa lista para pintar (Epg.format), del caché o traída. */
    static void shortEpg(Context ctx, final String streamId, EpgCb cb) {
        if (epgFresh(streamId)) { cb.got(Epg.format(epgCached(streamId))); return; }
        Api.json(Prefs.api(ctx, "action=get_short_epg&limit=60&stream_id=" + streamId), null, new Api.Cb() {
            @Override public void ok(Object r) {
                List<Epg.Prog> p = Epg.parse(r);
                // The list is stored even when empty, so the shorter empty TTL applies to it.
                epg.put(streamId, new Object[]{System.currentTimeMillis(), p});
                cb.got(Epg.format(p));
            }
            @Override public void err(int code) {
                List<Epg.Prog> p = epgCached(streamId);
                // On error an expired cached guide is still shown. With nothing cached the result
                // is "".
                cb.got(p == null ? "" : Epg.format(p));
            }
        });
    }

    /** Programa actual del canal (Epg.now), del caché o tras pedir la guía. */
    static void nowEpg(Context ctx, final String streamId, EpgCb cb) {
        if (epgFresh(streamId)) { cb.got(Epg.now(epgCached(streamId))); return; }
        // The formatted text is ignored and the program is read back from the cache that shortEpg
        // just filled.
        shortEpg(ctx, streamId, s -> cb.got(Epg.now(epgCached(streamId))));
    }

    interface ProgsCb { void got(List<Epg.Prog> progs); }
    interface EpgCb { void got(String guide); }

    /** Lista cruda de programas. */
    static void progs(Context ctx, final String streamId, ProgsCb cb) {
        if (epgFresh(streamId)) { cb.got(epgCached(streamId)); return; }
        shortEpg(ctx, streamId, s -> {
            List<Epg.Prog> p = epgCached(streamId);
            // The callback never receives null. With no record it gets an empty list.
            cb.got(p == null ? new ArrayList<Epg.Prog>() : p);
        });
    }

    /** Vacía el caché de EPG. */
    static void epgClear() { epg.clear(); }
}
