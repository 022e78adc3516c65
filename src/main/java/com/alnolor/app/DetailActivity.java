/*
 * Shows the detail screen for the item handed over in Nav.item and lets the user start playback.
 * Movies and series take separate paths: movies show their buttons at once and fill in details
 * from Data.vodInfo, while series fetch get_series_info and build season pills and episode cards
 * from the reply. Both paths call traducir to swap in a translated synopsis and trailerButton to
 * add a trailer button. Playback always puts a list in Nav.queue and then starts PlayerActivity
 * with an index. onResume refreshes the resume labels that Prefs holds after the user returns from
 * the player.
 */
package com.alnolor.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The series fields are filled once by parseSeries and then only read, apart from curSeason, which
 * showSeason updates.
 */
public class DetailActivity extends AppCompatActivity {
    Item it;
    ImageView backdrop, poster;
    TextView title, meta, plot, cast, err;
    Button play, restart;
    ProgressBar loading;
    RecyclerView seasons, episodes;

    /**
     * Holds the sorted keys of eps, so every entry has a non-empty episode list; the pill
     * positions index into it.
     */
    final List<Integer> seasonNums = new ArrayList<>();
    /**
     * Holds only names for season numbers above zero that came with a non-empty name; seasonName
     * falls back to "Temporada n".
     */
    final Map<Integer, String> seasonNames = new HashMap<>();
    final Map<Integer, List<Item>> eps = new HashMap<>();
    /**
     * Stays -1 until the first showSeason call, so no pill is selected before then.
     */
    int curSeason = -1;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        it = Nav.item;
        // Without an item there is nothing to show, so the screen closes before any view is
        // inflated.
        if (it == null) { finish(); return; }
        Nav.lockPhone(this);
        setContentView(R.layout.activity_detail);
        backdrop = findViewById(R.id.backdrop);
        poster = findViewById(R.id.poster);
        title = findViewById(R.id.title);
        meta = findViewById(R.id.meta);
        plot = findViewById(R.id.plot);
        cast = findViewById(R.id.cast);
        err = findViewById(R.id.err);
        play = findViewById(R.id.play);
        restart = findViewById(R.id.restart);
        loading = findViewById(R.id.loading);
        seasons = findViewById(R.id.seasons);
        episodes = findViewById(R.id.episodes);
        seasons.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        episodes.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        seasons.setItemAnimator(null);
        episodes.setItemAnimator(null);

        title.setText(it.name);
        meta.setText(MainActivity.join(it.year, MainActivity.stars(it.rating), it.genre));
        plot.setText(it.plot);
        if (!it.icon.isEmpty() && !App.dead(this))
            Glide.with(this).load(it.icon).into(poster);
        setBackdrop(it.backdrop);

        // Any kind other than "series" is treated as a movie.
        if ("series".equals(it.kind)) loadSeries(); else loadMovie();
    }

    @Override protected void onResume() {
        super.onResume();
        // volviendo del player: actualiza los botones de "continuar"
        if (it == null) return;
        if ("series".equals(it.kind)) {
            // eps is non-empty only after parseSeries has run; this guards updateSeriesButton,
            // which reads seasonNums.get(0). Re-showing curSeason reloads each episode's saved
            // position.
            if (!eps.isEmpty()) { updateSeriesButton(); showSeason(curSeason, false); }
        } else if (play.getVisibility() == View.VISIBLE) {
            // The play button becomes visible only in loadMovie, so this skips any movie whose
            // setup never ran.
            updateMovieButtons();
        }
    }

    void setBackdrop(String url) {
        if (url == null || url.isEmpty() || App.dead(this)) return;
        // RGB_565 uses two bytes per pixel instead of four, which halves the memory of this
        // full-screen image.
        Glide.with(this).load(url).format(DecodeFormat.PREFER_RGB_565)
                .transition(DrawableTransitionOptions.withCrossFade(400)).into(backdrop);
    }

    void fail(int code) {
        loading.setVisibility(View.GONE);
        // 401 gets the expired-session message. Every other code gets the generic one, including
        // the 0 that loadSeries passes for a reply that is not an object.
        err.setText(code == 401 ? "La sesión venció. Vuelve a ingresar." : "No se pudo cargar la información.");
        err.setVisibility(View.VISIBLE);
    }

    /** Botón "Ver tráiler" al lado de los principales. Recibe el campo tal cual
     *  lo manda el proveedor: una URL de YouTube completa o solo el id. */
    void trailerButton(String raw) {
        if (raw == null || isFinishing()) return;
        String id = raw.trim();
        int v = id.indexOf("v=");
        if (v >= 0) id = id.substring(v + 2);
        else if (id.contains("youtu.be/")) id = id.substring(id.indexOf("youtu.be/") + 9);
        else if (id.contains("/embed/")) id = id.substring(id.indexOf("/embed/") + 7);
        int amp = id.indexOf('&'); if (amp >= 0) id = id.substring(0, amp);
        // A youtu.be link such as "youtu.be/XyZ12345?si=1" keeps "XyZ12345?si=1" above and loses
        // the query here.
        int q = id.indexOf('?');   if (q >= 0)   id = id.substring(0, q);
        // Anything that is not 6 to 20 letters, digits, '_' or '-' after trimming is dropped
        // without a button.
        if (!id.matches("[A-Za-z0-9_-]{6,20}")) return;
        ViewGroup row = (ViewGroup) restart.getParent();
        // The tag makes repeated calls add at most one trailer button to the row.
        if (row.findViewWithTag("trailer") != null) return; // ya existe
        // Sizes are given in dp and converted with the density. At density 2.0, for example, the
        // minimum height is 92 px, the side padding 44 px and the left margin 24 px.
        float d = getResources().getDisplayMetrics().density;
        Button b = new Button(this);
        b.setTag("trailer");
        b.setText("▶  Ver tráiler");
        b.setAllCaps(false);
        b.setTextSize(16);
        b.setBackgroundResource(R.drawable.pill_bg);
        b.setTextColor(getResources().getColorStateList(R.color.pill_text));
        b.setMinHeight((int) (46 * d));
        int px = (int) (22 * d);
        b.setPadding(px, 0, px, 0);
        b.setFocusable(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = (int) (12 * d);
        b.setLayoutParams(lp);
        final String videoId = id;
        b.setOnClickListener(x -> {
            // Primero la app de YouTube; si no está, el navegador.
            try {
                // If no app handles the vnd.youtube scheme, startActivity throws and the web URL
                // is tried next. The toast appears only when both fail.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("vnd.youtube:" + videoId)));
            } catch (Exception e) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.youtube.com/watch?v=" + videoId)));
                } catch (Exception e2) {
                    Toast.makeText(this, "Este aparato no tiene YouTube instalado",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        // The button joins the row that holds restart, so it sits after the existing buttons.
        row.addView(b);
    }

    // ---------------- película ----------------

    void loadMovie() {
        play.setVisibility(View.VISIBLE);
        // Buttons are set from the saved position before any network data arrives, so playback can
        // start right away.
        updateMovieButtons();
        play.requestFocus();
        play.setOnClickListener(x -> playMovie(false));
        restart.setOnClickListener(x -> playMovie(true));
        // precarga para el reproductor mientras termina de cargar el detalle
        play.postDelayed(() -> { if (!isFinishing()) PlayerActivity.prefetch(this, it); }, 400);

        Data.vodInfo(this, it.id, info -> {
            loading.setVisibility(View.GONE);
            // A null reply leaves the values already shown from the item, with only the spinner
            // removed.
            if (info == null) return;
            // Year and rating from the item win; the reply's releasedate and rating fill them only
            // when they are empty.
            String year = it.year.isEmpty() ? Item.year(Item.s(info, "releasedate")) : it.year;
            String rating = it.rating.isEmpty() ? Item.s(info, "rating") : it.rating;
            meta.setText(MainActivity.join(year, MainActivity.duration(info), MainActivity.stars(rating),
                    Item.s(info, "genre")));
            String p = Item.s(info, "plot");
            if (p.isEmpty()) p = Item.s(info, "description");
            plot.setText(p);
            // Sinopsis traducida al idioma del aparato (TMDb).
            traducir("movie", info);
            trailerButton(Item.s(info, "youtube_trailer"));
            String actors = Item.s(info, "cast");
            if (actors.isEmpty()) actors = Item.s(info, "actors");
            String dir = Item.s(info, "director");
            cast.setText(MainActivity.join(actors.isEmpty() ? "" : "Reparto: " + actors,
                    dir.isEmpty() ? "" : "Dirección: " + dir));
            // backdrop_path comes first and cover_big is the fallback.
            String b = Item.first(info.opt("backdrop_path"));
            if (b.isEmpty()) b = Item.s(info, "cover_big");
            setBackdrop(b);
            // The reply's movie_image replaces the poster only when the item had no icon of its
            // own.
            if (it.icon.isEmpty()) {
                String mi = Item.s(info, "movie_image");
                if (!mi.isEmpty() && !App.dead(this)) Glide.with(this).load(mi).into(poster);
            }
        });
    }

    void updateMovieButtons() {
        // A saved position above zero turns the main button into "continue" and reveals restart.
        // Otherwise restart is hidden.
        long pos = Prefs.resume(this, it);
        if (pos > 0) {
            play.setText("▶  Continuar desde " + PlayerActivity.fmt(pos));
            restart.setVisibility(View.VISIBLE);
        } else {
            play.setText("▶  Reproducir");
            restart.setVisibility(View.GONE);
        }
    }

    void playMovie(boolean fromStart) {
        List<Item> q = new ArrayList<>();
        q.add(it);
        // The single movie becomes a one-item queue at index 0; start0 carries whether restart was
        // pressed.
        Nav.queue = q;
        startActivity(new Intent(this, PlayerActivity.class)
                .putExtra("i", 0).putExtra("start0", fromStart));
    }

    /** Pone en pantalla la sinopsis traducida. Series sin id de TMDb se buscan
     *  por nombre y año; lo demás pasa por sinopsis(). */
    void traducir(String kind, JSONObject info) {
        // Empty results are ignored, so a failed or missing translation leaves the current plot in
        // place.
        Texto poner = s -> {
            if (!App.dead(this) && !s.isEmpty()) plot.setText(s);
        };
        String anio = "";
        String tmdb = info == null ? "" : Item.s(info, "tmdb_id");
        if (tmdb.isEmpty() && info != null) tmdb = Item.s(info, "tmdb");
        // Only a "tv" request with no 1–9 digit TMDb id takes the name search. Movies, and series
        // that have an id, go to sinopsis.
        if (!tmdb.matches("[0-9]{1,9}") && "tv".equals(kind)) {
            String lang = idiomaTmdb();
            if (lang.isEmpty() || it == null || it.name.isEmpty()) return;
            String year = it.year;
            // The year comes from the item first, then releaseDate, then release_date. Only 19xx
            // or 20xx is sent; anything else leaves the year empty.
            if (year.isEmpty() && info != null) year = Item.year(Item.s(info, "releaseDate"));
            if (year.isEmpty() && info != null) year = Item.year(Item.s(info, "release_date"));
            if (year.matches("(19|20)[0-9]{2}")) anio = year;
            // The "q" prefix keeps search keys apart from the id keys in sinopsis, which start
            // with the kind. For example: "qDark|2017|de-DE".
            String key = "q" + it.name + "|" + anio + "|" + lang;
            String guardado = TRAD.get(key);
            if (guardado != null) { poner.listo(guardado); return; }
            Api.panel(this, "/api/tmdbq?t=tv&q=" + Uri.encode(it.name) + "&y=" + anio + "&l=" + lang, null,
                    new Api.Cb() {
                        @Override public void ok(Object j) {
                            String s = j instanceof JSONObject
                                    ? Item.s((JSONObject) j, "overview") : "";
                            // The whole cache is cleared once it holds more than 2000 entries,
                            // then the new entry is added.
                            if (TRAD.size() > 2000) TRAD.clear(); // límite simple del caché
                            TRAD.put(key, s);
                            poner.listo(s);
                        }
                        // A failed search leaves the plot unchanged.
                        @Override public void err(int code) {}
                    });
            return;
        }
        sinopsis(this, kind, info, poner);
    }

    interface Texto { void listo(String t); }

    /** Sinopsis traducidas de TMDb, cacheadas por clave. */
    static final Map<String, String> TRAD = new ConcurrentHashMap<>();

    /** Idioma para pedírsele a TMDb: el del sistema, o nada si es inglés.
     *  Se manda tipo "es-CL" cuando hay país. */
    static String idiomaTmdb() {
        Locale l = Locale.getDefault();
        String lang = l.getLanguage();
        // English returns empty, and callers then skip translation.
        if (lang == null || lang.isEmpty() || "en".equals(lang)) return "";
        if (l.getCountry() != null && l.getCountry().matches("[A-Z]{2}"))
            lang = lang + "-" + l.getCountry();
        // Language codes other than two letters fail the pattern. For example, es_CL gives
        // "es-CL", es with no country gives "es", and a three-letter code gives "".
        return lang.matches("[a-z]{2}(-[A-Z]{2})?") ? lang : "";
    }

    /** Trae la sinopsis traducida a partir del id de TMDb que viene en los
     *  datos. Sin id o sin idioma entrega vacío. */
    static void sinopsis(Context c, String kind, JSONObject info, Texto t) {
        String lang = idiomaTmdb();
        String tmdb = info == null ? "" : Item.s(info, "tmdb_id");
        if (tmdb.isEmpty() && info != null) tmdb = Item.s(info, "tmdb");
        // Without a language or a numeric id the answer is an empty string at once, with no
        // request made.
        if (lang.isEmpty() || !tmdb.matches("[0-9]{1,9}")) { t.listo(""); return; }
        // For example, "movie" + "550" + "es-CL" gives the key "movie550es-CL".
        String key = kind + tmdb + lang;
        String guardado = TRAD.get(key);
        if (guardado != null) { t.listo(guardado); return; }
        Api.panel(c, "/api/tmdb?t=" + kind + "&id=" + tmdb + "&l=" + lang, null,
                new Api.Cb() {
                    @Override public void ok(Object j) {
                        String s = j instanceof JSONObject
                                ? Item.s((JSONObject) j, "overview") : "";
                        if (TRAD.size() > 2000) TRAD.clear(); // límite simple del caché
                        TRAD.put(key, s);
                        t.listo(s);
                    }
                    // A failure answers with an empty string.
                    @Override public void err(int code) { t.listo(""); }
                });
    }

    // ---------------- serie ----------------

    void loadSeries() {
        Api.json(Prefs.api(this, "action=get_series_info&series_id=" + it.id), null, new Api.Cb() {
            @Override public void ok(Object resp) {
                loading.setVisibility(View.GONE);
                // A reply that is not a JSON object is shown through fail with code 0.
                if (!(resp instanceof JSONObject)) { fail(0); return; }
                parseSeries((JSONObject) resp);
            }
            @Override public void err(int code) { fail(code); }
        });
    }

    void parseSeries(JSONObject j) {
        JSONObject info = j.optJSONObject("info");
        if (info != null) {
            String p = Item.s(info, "plot");
            // An empty plot keeps the plot from the item that onCreate already showed.
            if (!p.isEmpty()) plot.setText(p);
            // Sinopsis traducida al idioma del aparato (TMDb).
            traducir("tv", info);
            trailerButton(Item.s(info, "youtube_trailer"));
            String actors = Item.s(info, "cast");
            String dir = Item.s(info, "director");
            cast.setText(MainActivity.join(actors.isEmpty() ? "" : "Reparto: " + actors,
                    dir.isEmpty() ? "" : "Dirección: " + dir));

            // The backdrop from info is used only when the item had none.
            if (it.backdrop.isEmpty()) setBackdrop(Item.first(info.opt("backdrop_path")));
        }
        JSONArray arr = j.optJSONArray("seasons");
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
            JSONObject s = arr.optJSONObject(i);
            if (s == null) continue;
            int n = (int) Item.num(Item.s(s, "season_number"));
            String nm = Item.s(s, "name");
            // Unnamed seasons and season numbers of zero or less are not stored, so seasonName
            // falls back for them.
            if (n > 0 && !nm.isEmpty()) seasonNames.put(n, nm);
        }
        Object em = j.opt("episodes");
        // Episodes arrive either as an object keyed by season number or as an array of per-season
        // arrays. The array form passes -1, so addEpisodes uses each episode's own season.
        if (em instanceof JSONObject) {
            JSONObject eo = (JSONObject) em;
            Iterator<String> claves = eo.keys();
            while (claves.hasNext()) {
                String k = claves.next();
                addEpisodes((int) Item.num(k), eo.optJSONArray(k));
            }
        } else if (em instanceof JSONArray) {
            JSONArray ea = (JSONArray) em;
            for (int i = 0; i < ea.length(); i++) addEpisodes(-1, ea.optJSONArray(i));
        }
        // The season list comes from the episodes actually parsed, not from "seasons", so a season
        // with no episodes gets no pill.
        seasonNums.addAll(eps.keySet());
        Collections.sort(seasonNums);
        for (List<Item> l : eps.values())
            Collections.sort(l, (a, b) -> Integer.compare(a.episode, b.episode));

        // From here on seasonNums is non-empty, which updateSeriesButton and playSeriesButton rely
        // on.
        if (seasonNums.isEmpty()) {
            err.setText("Esta serie todavía no tiene capítulos.");
            err.setVisibility(View.VISIBLE);
            return;
        }
        Item last = Prefs.lastEpisode(this, it.id);
        // Opens on the season of the last episode watched when it still exists, otherwise on the
        // lowest season number.
        int initial = (last != null && eps.containsKey(last.season)) ? last.season : seasonNums.get(0);
        // With a single season the pill strip is hidden.
        seasons.setVisibility(seasonNums.size() > 1 ? View.VISIBLE : View.GONE);
        seasons.setAdapter(new PillAdapter());
        episodes.setVisibility(View.VISIBLE);
        play.setVisibility(View.VISIBLE);
        play.setOnClickListener(x -> playSeriesButton());
        updateSeriesButton();
        showSeason(initial, false);
        play.requestFocus();
    }

    void addEpisodes(int seasonKey, JSONArray arr) {
        if (arr == null) return;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject e = arr.optJSONObject(i);
            if (e == null) continue;
            Item x = new Item();
            x.kind = "episode";
            x.id = Item.s(e, "id");
            // Episodes without an id are skipped.
            if (x.id.isEmpty()) continue;
            x.ext = Item.s(e, "container_extension");
            if (x.ext.isEmpty()) x.ext = "mp4";
            x.episode = (int) Item.num(Item.s(e, "episode_num"));
            int s = (int) Item.num(Item.s(e, "season"));
            // The episode's own season field wins when it is above zero. Otherwise the key is
            // used, clamped to at least 1; with the array form, -1 becomes season 1.
            x.season = s > 0 ? s : Math.max(seasonKey, 1);
            x.name = Item.s(e, "title");
            JSONObject inf = e.optJSONObject("info");
            x.icon = Item.s(inf, "movie_image");
            if (x.icon.isEmpty()) x.icon = Item.s(inf, "cover_big");
            x.plot = Item.s(inf, "plot");
            // An empty object is passed when info is missing, so duration still receives an
            // object.
            x.dur = MainActivity.duration(inf != null ? inf : new JSONObject());
            // Each episode carries the series' icon, id and name.
            x.cover = it.icon;
            x.sid = it.id;
            x.sname = it.name;
            List<Item> l = eps.get(x.season);
            if (l == null) { l = new ArrayList<>(); eps.put(x.season, l); }
            l.add(x);
        }
    }

    String seasonName(int n) {
        String nm = seasonNames.get(n);
        return nm != null && !nm.isEmpty() ? nm : "Temporada " + n;
    }

    void updateSeriesButton() {
        Item last = Prefs.lastEpisode(this, it.id);
        if (last != null) {
            play.setText("▶  Continuar T" + last.season + " E" + last.episode
                    + "  (" + PlayerActivity.fmt(last.pos) + ")");
        } else {
            // With no saved episode the label names the first episode of the lowest season. Lists
            // are sorted by episode number, so index 0 is the lowest.
            int s = seasonNums.get(0);
            Item first = eps.get(s).get(0);
            play.setText("▶  Reproducir T" + s + " E" + first.episode);
        }
    }

    void playSeriesButton() {
        Item last = Prefs.lastEpisode(this, it.id);
        // If the saved season is gone, the lowest season is used. idx stays 0 when the saved id is
        // not in that list.
        int season = (last != null && eps.containsKey(last.season)) ? last.season : seasonNums.get(0);
        List<Item> q = eps.get(season);
        int idx = 0;
        if (last != null) for (int i = 0; i < q.size(); i++)
            if (q.get(i).id.equals(last.id)) idx = i;
        playEpisode(q, idx);
    }

    void playEpisode(List<Item> q, int idx) {
        // The whole season list is queued, so the player can go on from idx to the next episodes.
        Nav.queue = q;
        startActivity(new Intent(this, PlayerActivity.class).putExtra("i", idx));
    }

    void showSeason(int season, boolean focusFirst) {
        // Unknown seasons are ignored, which also covers curSeason still being -1.
        if (!eps.containsKey(season)) return;
        curSeason = season;
        List<Item> l = eps.get(season);
        // Every episode is reset before the continue list is applied, so len stays 0 unless a
        // matching "episode" entry exists.
        for (Item x : l) { x.pos = Prefs.resume(this, x); x.len = 0; }
        for (Item c : Prefs.continueList(this))
            for (Item x : l)
                if (x.id.equals(c.id) && "episode".equals(c.kind)) x.len = c.len;
        // A new adapter is made on each call, with the card positions matching the season list.
        episodes.setAdapter(new CardAdapter(l, true, new CardAdapter.On() {
            @Override public void click(Item i, int pos) { playEpisode(l, pos); }
            @Override public void focus(Item i, int pos) {}
        }));
        // The pills rebind so the selected state follows curSeason.
        if (seasons.getAdapter() != null) seasons.getAdapter().notifyDataSetChanged();
        // Posted so the cards are laid out before the view at position 0 is looked up for focus.
        if (focusFirst) episodes.post(() -> {
            View v = episodes.getLayoutManager() == null ? null
                    : episodes.getLayoutManager().findViewByPosition(0);
            if (v != null) v.requestFocus();
        });
    }

    class PillAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override public int getItemCount() { return seasonNums.size(); }
        @Override public RecyclerView.ViewHolder onCreateViewHolder(
                ViewGroup p, int v) {
            View row = LayoutInflater.from(p.getContext()).inflate(R.layout.item_pill, p, false);
            RecyclerView.ViewHolder h = new RecyclerView.ViewHolder(row) {};
            row.setOnClickListener(c -> {
                // The position is read at click time and checked against NO_POSITION, since the
                // holder may no longer be bound to a pill.
                int pos = h.getBindingAdapterPosition();
                if (pos != RecyclerView.NO_POSITION)
                    showSeason(seasonNums.get(pos), true);
            });
            return h;
        }
        @Override public void onBindViewHolder(RecyclerView.ViewHolder h, int pos) {
            int s = seasonNums.get(pos);
            ((TextView) h.itemView).setText(seasonName(s));
            // Only the pill for curSeason is marked selected.
            h.itemView.setSelected(s == curSeason);
        }
    }
}
