/*
 * Runs the main TV menu. The menu has a home screen with three section tiles and three shortcut
 * pills, and section views made of poster rows with a hero panel that follows D-pad focus.
 * Catalogs load through Data callbacks: one after another at start through preload, and on demand
 * when a section, favorites or search opens. Searches run on a single-thread executor, and a
 * sequence counter drops them when newer typing arrives. A main-thread Handler runs a five-minute
 * heartbeat, a one-minute guide refresh for live hero items, and the debounces for search, hero
 * and light-mode backdrops. The shared fields cur, focusedRow, heroItem and specialSig let async
 * callbacks tell whether their result still applies; settings dialogs only write preference keys.
 */
package com.alnolor.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Menú principal: barra de secciones + filas de posters con foco D-pad.
 * Descargas en segundo plano (Executor + Glide); sin bloquear nunca la UI.
 */
public class MainActivity extends AppCompatActivity implements RowsAdapter.Listener {

    /**
     * The order must match the tabs array built in onCreate: select() and onBackPressed find a
     * kind's tab by its index here, so reordering one without the other highlights or focuses the
     * wrong tab.
     */
    static final String[] KINDS = {"live", "movie", "series", "search"};
    // ===== Pantalla de inicio (home TV) =====
    // state
    View homeRoot;
    /**
     * Index i lines up with HOME_KINDS[i] and with the id and icon arrays in setupHome: 0 is live,
     * 1 movie, 2 series.
     */
    final View[] tiles = new View[3];
    /**
     * Search, favorites and settings pills; pill i sits directly below tile i in the home focus
     * graph.
     */
    final View[] pillViews = new View[3];
    /**
     * The tile that gets focus when the home screen comes back, and the fallback target when an
     * arrow key arrives while focus is on neither a tile nor a pill.
     */
    int lastTile = 0;
    /**
     * Bound to the main looper, so every task posted here may touch views; the heartbeat, guide
     * tick and all debounces share it.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every five minutes; onStart removes it before posting and onStop removes it,
     * so at most one chain runs while the activity is visible.
     */
    final Runnable hbTask = new Runnable() {
        @Override public void run() {
            Device.hb(MainActivity.this, "");
            // Cada 5 min: revalida la sesión en segundo plano y repinta el
            // vencimiento si el home está a la vista.
            final Context ctx = getApplicationContext();
            // The recovery call runs on Api.EX, off the UI thread; the repaint is posted back to
            // Api.UI and checks App.dead first, because the activity may be gone by then.
            Api.EX.execute(() -> {
                Auth.maybeRecover(ctx);
                Api.UI.post(() -> { if (!App.dead(MainActivity.this) && homeShown()) mostrarVence(); });
            });
            // Refrescar config y avisos desde el panel.
            Device.config(MainActivity.this, () -> checkPanel());
            // 5 * 60 * 1000 = 300,000 ms; the first run happens at once from onStart, and each
            // later run schedules the next.
            handler.postDelayed(this, 5 * 60 * 1000L);
        }
    };
    /**
     * The last notice shown by this instance, so the five-minute checkPanel does not stack the
     * same dialog while it is still open; acknowledgement across restarts is kept separately in
     * "notice_seen".
     */
    String lastNotice = "";

    TextView hTitle, hMeta, hPlot, msg;
    ImageView backdrop;
    ProgressBar loading;
    EditText search;
    RecyclerView rows;
    RowsAdapter rowsAdapter;
    TextView[] tabs;

    /**
     * Either "home", one of KINDS, or empty before the first showHome; load and search callbacks
     * compare it with the kind they started for and drop their result when it changed.
     */
    String cur = "";
    /**
     * -1 means no row has focus yet; onFocus only scrolls when the row index differs, and select
     * and onBackPressed reset it so the next focus always scrolls.
     */
    int focusedRow = -1;
    /**
     * URL most recently asked for, whether or not it has finished loading; setBackdrop skips a
     * repeat of it, and the delayed light-mode load checks it is still current.
     */
    String backdropUrl = "";

    /**
     * Item currently painted in the hero; the async guide and detail callbacks compare it by
     * identity and discard answers that arrive after focus has moved on.
     */
    Item heroItem;
    Runnable heroTask;
    /**
     * Stops on its own (without reposting) as soon as the hero item is not live or the activity is
     * finishing, so it never needs explicit cancelling when focus moves to a movie.
     */
    final Runnable epgTick = new Runnable() {
        @Override public void run() {
            final Item i = heroItem;
            if (i == null || !"live".equals(i.kind) || isFinishing()) return;
            Data.shortEpg(MainActivity.this, i.id, plot -> {
                // A slow guide answer for an earlier channel would otherwise overwrite the plot of
                // the channel now focused.
                if (heroItem == i) hPlot.setText(plot);
            });
            handler.postDelayed(this, 60_000);
        }
    };

    /**
     * bdLater starts as an empty runnable so the first removeCallbacks in light mode has a real
     * object to remove.
     */
    Runnable searchTask, bdLater = () -> {};
    /**
     * Static and single-threaded: searches from any instance queue up and run one at a time, and a
     * superseded one quits at its next section check.
     */
    static final ExecutorService SX = Executors.newSingleThreadExecutor();
    /**
     * Written on the UI thread and read on the SX thread, hence volatile; every new search and
     * every reset increments it, which makes all older searches stale.
     */
    volatile int searchSeq;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Runs before the token check, so it is in place even when the activity only redirects to
        // the start screen.
        OldTls.install(this);
        // Without a token it leaves before setContentView, so no view fields get set; onResume
        // relies on rowsAdapter still being null to skip its work in this case.
        if (Prefs.tok(this).isEmpty()) { toStart(); return; }
        Nav.lockPhone(this);
        setContentView(R.layout.activity_main);

        rows = findViewById(R.id.rows);
        backdrop = findViewById(R.id.backdrop);
        hTitle = findViewById(R.id.hero_title);
        hMeta = findViewById(R.id.hero_meta);
        hPlot = findViewById(R.id.hero_plot);
        msg = findViewById(R.id.msg);
        search = findViewById(R.id.search);
        loading = findViewById(R.id.loading);
        ((TextView) findViewById(R.id.hotel)).setText(Prefs.get(this, "hotel"));

        heroBox = findViewById(R.id.hero);
        // A resource boolean, so its value depends on which resource qualifiers match the screen.
        compact = getResources().getBoolean(R.bool.compact);

        tabs = new TextView[]{
                findViewById(R.id.tab_live), findViewById(R.id.tab_movie),
                findViewById(R.id.tab_series), findViewById(R.id.tab_search)};
        // Tab i is bound to KINDS[i]; k is copied per iteration so each listener captures its own
        // kind.
        for (int i = 0; i < tabs.length; i++) {
            final String k = KINDS[i];
            tabs[i].setOnClickListener(v -> select(k));
        }
        findViewById(R.id.tab_settings).setOnClickListener(v -> settings());
        // From search there is no section to browse, so folders opens live at row 0; otherwise it
        // opens the current section at the focused row, with -1 (nothing focused) clamped to 0.
        findViewById(R.id.tab_folders).setOnClickListener(v ->
                openFolders("search".equals(cur) ? "live" : cur,
                        "search".equals(cur) ? 0 : Math.max(focusedRow, 0)));

        // Vertical list of rows; each row holds its own horizontal RecyclerView (RowVH.list),
        // which refreshFavRow and focusFirstCard reach into.
        rows.setLayoutManager(new LinearLayoutManager(this));
        // Without an item animator, setRows and the notify calls swap rows instantly, with no fade
        // while focus is moving.
        rows.setItemAnimator(null);
        rowsAdapter = new RowsAdapter(this);
        rows.setAdapter(rowsAdapter);
        if (compact) {
            // Pantalla compacta: sin sinopsis ni nombre del hotel, y el héroe
            // se esconde al bajar por las filas (en la búsqueda queda siempre).
            hPlot.setVisibility(View.GONE);
            findViewById(R.id.hotel).setVisibility(View.GONE);
            // In compact mode the hero hides as soon as the list is scrolled away from the top and
            // shows again at the top; in search it always stays visible.
            rows.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override public void onScrolled(RecyclerView r, int dx, int dy) {
                    final int top = (r.canScrollVertically(-1)
                            && !"search".equals(cur)) ? View.GONE : View.VISIBLE;
                    // Changing visibility only when it differs avoids a relayout on every scroll
                    // frame.
                    if (heroBox.getVisibility() != top) {
                        heroBox.setVisibility(top);
                    }
                }
            });
        }

        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int c, int d) {}
            @Override public void onTextChanged(CharSequence s, int a, int c, int d) {}
            @Override public void afterTextChanged(final Editable s) {
                // select() sets callando while it clears the field, so that clearing does not
                // schedule a search.
                if (callando) return;
                // Removing the previous task means only the last change within 350 ms reaches
                // doSearch; for example, typing "news" quickly runs a single search for "news".
                handler.removeCallbacks(searchTask);
                searchTask = () -> doSearch(s.toString());
                handler.postDelayed(searchTask, 350); // debounce
            }
        });
        // The Search or Done key, or Enter, searches immediately without waiting for the debounce,
        // closes the keyboard and moves focus toward the first card.
        search.setOnEditorActionListener((v, id, ev) -> {
            if (id == EditorInfo.IME_ACTION_SEARCH || id == EditorInfo.IME_ACTION_DONE
                    || (ev != null && ev.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                hideKeyboard();
                doSearch(search.getText().toString());
                focusFirstCard();
                return true;
            }
            return false;
        });

        // El menú se ve de una; los catálogos cargan en segundo plano, en serie.
        setupHome();
        showHome();
        // Starts the chain live → movie → series; each load is only requested from the previous
        // one's callback.
        preload(0);
        Updater.check(this);
    }

    /**
     * Also acts as a marker: refreshFavRow recognizes the favorites row at position 0 by comparing
     * titles with this string, and openFavs passes it to BrowseActivity as the row title.
     */
    static final String FAV_TITLE = "★ Favoritos";

    /** "Vence: dd/MM/yyyy · ..." con los días que quedan, desde lo guardado para el usuario actual. */
    void mostrarVence() {
        // Null when the layout has no such view, in which case there is nothing to paint.
        TextView v = findViewById(R.id.home_vence);
        if (v == null) return;
        // "usuario|segundos_exp": otro usuario no lo hereda.
        String[] p = Prefs.get(this, "vence").split("\\|", 2);
        long secs = 0;
        // A value saved for another user is ignored, so secs stays 0 and the line hides.
        if (p.length == 2 && p[0].equals(Prefs.user(this))) {
            // A malformed number also leaves secs at 0, which hides the line instead of showing a
            // wrong date.
            try { secs = Long.parseLong(p[1]); } catch (Exception ignored) {}
        }
        if (secs <= 0) { v.setVisibility(View.GONE); return; }
        long ms = secs * 1000L;
        long restante = ms - System.currentTimeMillis();
        String fecha = new SimpleDateFormat("dd/MM/yyyy", new Locale("es"))
                .format(new Date(ms));
        // Integer division truncates toward zero: 1.5 days left (129,600,000 ms) gives 1 → "queda
        // 1 día"; 10 hours left gives 0 → "último día"; zero or less → "vencida".
        long dias = restante / 86_400_000L;
        String cuando = restante <= 0 ? "vencida"
                : dias >= 2 ? "quedan " + dias + " días"
                : dias == 1 ? "queda 1 día" : "último día";
        v.setText("Vence: " + fecha + " · " + cuando);
        v.setVisibility(View.VISIBLE);
    }

    /** Pide user_info al proveedor para saber el vencimiento y lo guarda
     *  ligado al usuario actual. */
    void pedirVence() {
        // The application context keeps the background work from holding the activity, and the
        // user is read now so the result is keyed to whoever was logged in when the request
        // started.
        final Context ctx = getApplicationContext();
        final String user = Prefs.user(ctx);
        Api.EX.execute(() -> {
            try {
                // The fetch blocks, which is acceptable because this runs on Api.EX, not the UI
                // thread.
                String url = Prefs.api(ctx, "");
                Object o = Api.fetchJson(url, null);
                JSONObject ui = null;
                if (o instanceof JSONObject) ui = ((JSONObject) o).optJSONObject("user_info");
                // A response without user_info returns without writing, so the previously saved
                // value stays.
                if (ui == null) return;
                long exp = 0L;
                // exp_date may arrive as a number or a string; String.valueOf plus trim handles
                // both, and anything unparsable (JSON null becomes "null") leaves exp at 0.
                try { exp = Long.parseLong(String.valueOf(ui.opt("exp_date")).trim()); }
                catch (Exception ig) {}
                // Saved even when exp is 0, which replaces an earlier date and makes mostrarVence
                // hide the line.
                Prefs.put(ctx, "vence", user + "|" + exp);
                Api.UI.post(() -> { if (!App.dead(this)) mostrarVence(); });
            } catch (Exception e) { /* sin red / proveedor caído: queda lo guardado */ }
        });
    }

    /** Arma la pantalla de inicio: cuadros, accesos rápidos y navegación D-pad. */
    static final String[] HOME_KINDS = {"live", "movie", "series"};
    /**
     * Paints the three tiles, wires their clicks and focus animation, then declares a focus graph
     * between tiles and pills; pedirVence is started first so the expiry arrives while the rest
     * builds.
     */
    void setupHome() {
        homeRoot = findViewById(R.id.home_root);

        // vencimiento: se pide en segundo plano para tenerlo al día
        pedirVence();

        String[] tituloFijo = {"TV en vivo", "Películas", "Series"};
        int[] ids = {R.id.home_live, R.id.home_movie, R.id.home_series};
        int[] iconos = {R.drawable.ic_home_tv, R.drawable.ic_home_movie, R.drawable.ic_home_series};
        // Index i ties together ids[i], iconos[i], tituloFijo[i], HOME_KINDS[i] and tiles[i].
        for (int i = 0; i < 3; i++) {
            final int fi = i;
            View t = findViewById(ids[i]);
            ((ImageView) t.findViewById(R.id.tile_icon)).setImageResource(iconos[i]);
            ((TextView) t.findViewById(R.id.tile_title)).setText(tituloFijo[i]);
            // Recording the tile before opening means that going back to home focuses the tile
            // that was used.
            t.setOnClickListener(v -> { lastTile = fi; openSection(HOME_KINDS[fi]); });
            // A focused tile grows to 108% and rises; on focus loss it animates back to normal
            // size with no elevation.
            t.setOnFocusChangeListener((v, f) -> v.animate()
                    .scaleX(f ? 1.08f : 1f).scaleY(f ? 1.08f : 1f)
                    .translationZ(f ? 10f : 0f).setDuration(160)
                    .setInterpolator(new DecelerateInterpolator()).start());
            tiles[i] = t;
        }
        // pastillas de accesos rápidos
        int[] pillIds = {R.id.home_search, R.id.home_favs, R.id.home_settings};
        // Up on a tile and down on a pill point to themselves, so declared focus never leaves the
        // grid; the min and max clamp the edges (left from tile 0 stays on tile 0).
        for (int i = 0; i < 3; i++) {
            tiles[i].setNextFocusLeftId(ids[Math.max(0, i - 1)]);
            tiles[i].setNextFocusRightId(ids[Math.min(2, i + 1)]);
            tiles[i].setNextFocusUpId(ids[i]);
            tiles[i].setNextFocusDownId(pillIds[i]);
            View p = findViewById(pillIds[i]);
            pillViews[i] = p;
            p.setNextFocusLeftId(pillIds[Math.max(0, i - 1)]);
            p.setNextFocusRightId(pillIds[Math.min(2, i + 1)]);
            p.setNextFocusUpId(ids[i]);
            p.setNextFocusDownId(pillIds[i]);
        }
        // Leaves home first so the section view can take focus, then opens the combined search.
        findViewById(R.id.home_search).setOnClickListener(v -> { hideHome(); select("search"); });
        findViewById(R.id.home_settings).setOnClickListener(v -> settings());
        findViewById(R.id.home_favs).setOnClickListener(v -> openFavs());
    }

    /** D-pad del home resuelto antes que lo vea el sistema: cuadros y
     *  pastillas se mueven con un grafo propio. */
    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        // Only key-down arrows are taken while home is visible; key-ups and every other key go to
        // the normal dispatch.
        if (homeShown() && e.getAction() == KeyEvent.ACTION_DOWN) {
            int k = e.getKeyCode();
            if (k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_DPAD_RIGHT
                    || k == KeyEvent.KEYCODE_DPAD_UP || k == KeyEvent.KEYCODE_DPAD_DOWN) {
                // Focus is matched by identity against the six home views to find a tile index or
                // a pill index.
                View f = getCurrentFocus();
                int ti = -1, pi = -1;
                for (int i = 0; i < 3; i++) {
                    if (tiles[i] == f) ti = i;
                    if (pillViews[i] == f) pi = i;
                }
                // Default when focus is on neither: any arrow pulls focus back to the last used
                // tile.
                View dest = tiles[lastTile];
                if (ti >= 0) {
                    // Remembers the tile even when the key leaves it, so going up from a pill or
                    // back to home returns here.
                    lastTile = ti;
                    if (k == KeyEvent.KEYCODE_DPAD_LEFT) dest = tiles[Math.max(0, ti - 1)];
                    else if (k == KeyEvent.KEYCODE_DPAD_RIGHT) dest = tiles[Math.min(2, ti + 1)];
                    else if (k == KeyEvent.KEYCODE_DPAD_DOWN) dest = pillViews[ti];
                    else dest = tiles[ti];
                } else if (pi >= 0) {
                    // From pill pi, up always goes to tile pi, left and right clamp at the ends,
                    // and down stays put.
                    if (k == KeyEvent.KEYCODE_DPAD_LEFT) dest = pillViews[Math.max(0, pi - 1)];
                    else if (k == KeyEvent.KEYCODE_DPAD_RIGHT) dest = pillViews[Math.min(2, pi + 1)];
                    else if (k == KeyEvent.KEYCODE_DPAD_UP) dest = tiles[pi];
                    else dest = pillViews[pi];
                }
                dest.requestFocus();
                return true; // mi grafo manda; el del sistema no compite
            }
        }
        return super.dispatchKeyEvent(e);
    }

    boolean homeShown() { return homeRoot != null && homeRoot.getVisibility() == View.VISIBLE; }

    /**
     * Setting cur to "home" makes pending section loads and searches drop their results, since
     * they compare cur to their own kind.
     */
    void showHome() {
        cur = "home";
        hideKeyboard(); // por si un EditText de la sección tenía el foco
        // Blocking the section container's descendants stops the D-pad from landing on tabs or
        // rows hidden behind the home screen.
        homeRoot.setVisibility(View.VISIBLE);
        ((ViewGroup) findViewById(R.id.main_box)).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        updateHome();
        // Focus is requested after updateHome so the tile already shows its current counts.
        tiles[lastTile].requestFocus();
    }

    void hideHome() {
        // Restores descendant focus so the section's tabs, search field and rows can receive focus
        // again.
        homeRoot.setVisibility(View.GONE);
        ((ViewGroup) findViewById(R.id.main_box)).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
    }

    /** Idioma del dispositivo → saludo por defecto. */
    static String defWelcome() {
        // Only the language code is compared; any language other than "en" or "pt" gets the
        // Spanish greeting.
        String l = Locale.getDefault().getLanguage();
        return "en".equals(l) ? "Welcome" : "pt".equals(l) ? "Bem-vindos" : "Bienvenidos";
    }

    /** Pinta identidad (logo/saludo/fondo), aviso, fecha, vencimiento y
     *  contadores. Sin dato, el contador queda en blanco. */
    void updateHome() {
        // Called from async load callbacks, so it bails out before setupHome ran or after the
        // activity died.
        if (homeRoot == null || App.dead(this)) return;
        // identidad: logo, fondo del menú y saludo con default por idioma
        // del dispositivo cuando el panel no puso mensaje.
        ImageView logo = findViewById(R.id.home_logo);
        String u = Prefs.get(this, "logo");
        // Clearing the Glide request on an empty URL stops an earlier image from reappearing in
        // the hidden view.
        if (u.isEmpty()) { logo.setVisibility(View.GONE); Glide.with(this).clear(logo); }
        else { logo.setVisibility(View.VISIBLE); Glide.with(this).load(u).into(logo); }
        String w = Prefs.welcome(this);
        ((TextView) findViewById(R.id.home_welcome)).setText(w.isEmpty() ? defWelcome() : w);
        ImageView bg = findViewById(R.id.home_bgimg);
        String b = Prefs.get(this, "bg");
        if (b.isEmpty()) {
            bg.setVisibility(View.GONE); findViewById(R.id.home_veil).setVisibility(View.GONE);
            Glide.with(this).clear(bg);
        } else {
            bg.setVisibility(View.VISIBLE); findViewById(R.id.home_veil).setVisibility(View.VISIBLE);
            Glide.with(this).load(b).into(bg);
        }
        // aviso: solo se ve si hay
        String notice = Prefs.get(this, "notice");
        TextView nt = findViewById(R.id.home_notice);
        nt.setText(notice); nt.setVisibility(notice.isEmpty() ? View.GONE : View.VISIBLE);
        // Long weekday and month names in Spanish, for the current time on the device clock.
        String fecha = new SimpleDateFormat("EEEE d 'de' MMMM", new Locale("es")).format(new Date());
        ((TextView) findViewById(R.id.home_date)).setText(fecha);

        mostrarVence();

        // contadores: de lo cargado en memoria, o del último conteo guardado
        String[] etq = {"canales", "títulos", "series"};
        for (int i = 0; i < 3; i++) {
            // Data.all holds the in-memory catalog; when a kind is not loaded the saved "cuenta_"
            // value is used, and if both are missing n stays -1 and the counter shows blank.
            List<Item> r = Data.all.get(HOME_KINDS[i]);
            TextView tv = tiles[i].findViewById(R.id.tile_count);
            int n = r != null ? r.size() : -1;
            if (n < 0) try { n = Integer.parseInt(Prefs.get(this, "cuenta_" + HOME_KINDS[i])); }
                       catch (Exception ignored) {}
            // Grouped with the es-AR separator, so 1234 channels reads "1.234 canales".
            tv.setText(n < 0 ? "" : String.format(new Locale("es", "AR"), "%,d %s", n, etq[i]));
        }
    }

    /** Precarga en serie; el menú ya está a la vista desde el primer instante.
     *  En aparato chico solo se precarga la primera sección; el resto al abrir. */
    void preload(final int i) {
        // i indexes HOME_KINDS; past the last kind the chain ends.
        if (i >= HOME_KINDS.length) return;
        // On a small device only the first section (live) is preloaded; for the later ones
        // Data.guardarSiViejo runs once instead and the chain stops.
        if (i > 0 && Prefs.chico(this)) { Data.guardarSiViejo(this); return; }
        Data.load(this, HOME_KINDS[i], (ok, code) -> {
            if (isFinishing()) return;
            // A 401 ends the chain and the session; any other failure still moves on to the next
            // kind.
            if (code == 401) { sessionExpired(); return; }
            updateHome();
            // Requesting the next kind only inside this callback keeps the downloads strictly one
            // after another.
            preload(i + 1);
        });
    }

    /** Abre una sección desde el home: instantáneo desde memoria, "Cargando…"
     *  en el cuadro mientras baja por primera vez. Ante fallo se queda acá. */
    void openSection(final String kind) {
        // aparato chico: se sueltan las otras secciones antes de cargar esta
        if (Prefs.chico(this)) Data.soltarOtras(kind);
        // Rows present in Data.rows mean the section is loaded, so folders open immediately with
        // no network wait.
        if (Data.rows.containsKey(kind)) { openFolders(kind, 0); return; }
        ((TextView) tiles[lastTile].findViewById(R.id.tile_count)).setText("Cargando…");
        Data.load(this, kind, (ok, code) -> {
            if (isFinishing()) return;
            if (code == 401) { sessionExpired(); return; }
            updateHome();
            // On failure the user stays on the home screen with a toast, and updateHome has
            // already restored the counter.
            if (!ok) { Toast.makeText(this, "No se pudo cargar la lista. Revisá la conexión.", Toast.LENGTH_LONG).show(); return; }
            // Only navigates if the home screen is still up, so a slow load does not jump screens
            // after the user has moved on.
            if (homeShown()) openFolders(kind, 0);
        });
    }

    /** Favoritos: abre "★ Favoritos" de la primera sección que tenga alguno,
     *  cargándola si hace falta. Sin favoritos, avisa cómo se marca. */
    void openFavs() {
        // Checked in live, movie, series order; the first kind with any favorite id wins even if
        // those ids no longer match catalog items.
        for (String k : HOME_KINDS) {
            if (!Prefs.favs(this, k).isEmpty()) {
                Runnable go = () -> startActivity(new Intent(this, BrowseActivity.class)
                        .putExtra("kind", k).putExtra("row", 0).putExtra("title", FAV_TITLE));
                if (Data.rows.containsKey(k)) go.run();
                else Data.load(this, k, (ok, code) -> { if (ok && !isFinishing()) go.run(); });
                return;
            }
        }
        Toast.makeText(this, "Todavía no hay favoritos: mantené OK apretado sobre un canal, película o serie.", Toast.LENGTH_LONG).show();
    }

    /** Consulta el panel: bloqueo remoto de la tele y avisos (una sola vez c/u). */
    void checkPanel() {
        if (isFinishing()) return;
        // A remote block or a token cleared elsewhere both send the user back to the start screen,
        // ending this activity.
        if ("1".equals(Prefs.get(this, "blocked")) || Prefs.tok(this).isEmpty()) {
            toStart(); return;
        }
        if (homeShown()) updateHome();
        String notice = Prefs.get(this, "notice");
        // Skipped when empty, already shown by this instance, or acknowledged earlier; only the
        // "Entendido" button records acknowledgement, so a dialog closed another way returns in
        // the next instance.
        if (notice.isEmpty() || notice.equals(lastNotice)
                || notice.equals(Prefs.get(this, "notice_seen"))) return;
        lastNotice = notice;
        new AlertDialog.Builder(this).setTitle("Aviso").setMessage(notice)
                .setPositiveButton("Entendido",
                        (d, w) -> Prefs.put(this, "notice_seen", notice))
                .show();
    }

    @Override protected void onStart() {
        super.onStart();
        // libera el reproductor que quedó devuelto a esta pantalla
        if (Nav.giveBack != null) { Nav.giveBack.player.release(); Nav.giveBack = null; }
        // Remove-then-post gives an immediate heartbeat on every start without starting a second
        // five-minute chain.
        handler.removeCallbacks(hbTask);
        handler.post(hbTask);
    }

    @Override protected void onStop() {
        super.onStop();
        handler.removeCallbacks(hbTask);
        // The guide tick also stops while hidden; onResume restarts it if the hero is a live
        // channel.
        handler.removeCallbacks(epgTick);
    }

    @Override protected void onResume() {
        super.onResume();
        // Null only when onCreate left early for the start screen, so there is no view to refresh.
        if (rowsAdapter == null) return;
        // Both are cleared on every return to this screen.
        Data.abierta = "";
        Prefs.put(this, "viendo", "");
        Updater.recheck(this);
        if (heroItem != null && "live".equals(heroItem.kind)) {
            handler.removeCallbacks(epgTick);
            handler.post(epgTick);
        }
        if (homeShown()) updateHome();
        // A section is rebuilt on return only when its catalog is loaded and the favorites or
        // special row signature changed; show(cur, false) swaps the rows without moving the hero
        // or focus.
        if (("live".equals(cur) || "movie".equals(cur) || "series".equals(cur)) && Data.rows.containsKey(cur)) {
            // si cambió "Seguir viendo"/"Vistos recientemente" o los favoritos,
            // se rearma la sección sin mover el foco
            Data.Row f = special(cur), o = favRow(this, cur);
            // Built in the same "fav|special" order used by show and refreshFavRow, otherwise the
            // comparison would always differ.
            if (!(sig(o) + "|" + sig(f)).equals(specialSig)) show(cur, false);
        }
    }

    void select(String kind) {
        if (homeRoot != null) hideHome();
        // In compact mode a newly opened section always starts with the hero shown, even if the
        // previous one had hidden it by scrolling.
        if (compact && heroBox != null) heroBox.setVisibility(View.VISIBLE); // sección nueva: héroe visible
        cur = kind;
        // última sección abierta, para soporte
        Prefs.put(this, "ultima", "Seccion " + kind);
        // la búsqueda no se guarda como pestaña
        if (!"search".equals(kind)) Prefs.put(this, "tab", kind);
        for (int i = 0; i < tabs.length; i++) {
            boolean on = KINDS[i].equals(kind);
            tabs[i].setSelected(on);
            tabs[i].setTypeface(null, on ? Typeface.BOLD : Typeface.NORMAL);
        }
        // Resetting to -1 makes the first focus in the new section scroll its row into place.
        focusedRow = -1;
        msg.setVisibility(View.GONE);
        // Emptying the rows right away keeps the previous section's posters from showing while
        // this one loads.
        rowsAdapter.setRows(new ArrayList<Data.Row>());

        if ("search".equals(kind)) {
            // El foco va al buscador, con el teclado abierto; se cargan las
            // tres secciones para buscar en todas.
            search.setVisibility(View.VISIBLE);
            search.setHint("Buscar canales, películas y series");
            hTitle.setText(""); hMeta.setText(""); hPlot.setText(""); setBackdrop("");
            // The search runs with whatever is already typed, and only if the user is still in
            // search when all three catalogs have arrived.
            loadAll(() -> {
                if ("search".equals(cur)) doSearch(search.getText().toString());
            });
            search.requestFocus();
            showKeyboard();
            return;
        }

        search.setVisibility(View.VISIBLE);
        // callando keeps this programmatic clear from queueing a debounced search.
        callando = true;
        search.setText("");
        callando = false;
        search.setHint("live".equals(kind) ? "Buscar canal" : "movie".equals(kind) ? "Buscar película" : "Buscar serie");
        hideKeyboard();
        loading.setVisibility(View.VISIBLE);

        // If the user switched sections before the load finished, cur no longer matches and the
        // result is ignored, leaving the spinner to the newer section.
        Data.load(this, kind, (ok, code) -> {
            if (!cur.equals(kind) || isFinishing()) return;
            loading.setVisibility(View.GONE);
            if (!ok) {
                // The 401 check sits in the failure branch, so only a failed load ends the session
                // here.
                if (code == 401) { sessionExpired(); return; }
                message("No se pudo cargar la lista.\nRevisa la conexión e intenta de nuevo.");
                return;
            }
            show(kind, true);
        });
    }

    void loadAll(final Runnable after) {
        loading.setVisibility(View.VISIBLE);
        String[] ks = {"live", "movie", "series"};
        // A one-element array so the lambdas can count down a shared value; all callbacks run on
        // the UI thread, and after runs once, when the third one returns.
        final int[] pend = {3};
        for (String k : ks) {
            Data.load(this, k, (ok, code) -> {
                // A 401 goes to the start screen without counting down, so after never runs for
                // that batch.
                if (code == 401) { sessionExpired(); return; }
                if (--pend[0] == 0) { loading.setVisibility(View.GONE); after.run(); }
            });
        }
    }

    // Filas de comportamiento (Seguir viendo / Vistos recientemente) y Favoritos.
    Data.Row special(String kind) { return specialRow(this, kind); }

    /** ★ Favoritos del tipo, con los ítems que siguen en el catálogo. */
    static Data.Row favRow(Context ctx, String kind) {
        // Search, home and any other value have no favorites row.
        if (!"live".equals(kind) && !"movie".equals(kind) && !"series".equals(kind)) return null;
        List<Item> fr = new ArrayList<>();
        // Ids whose items are no longer in the loaded catalog are skipped, so they disappear from
        // the row without being removed from preferences.
        for (String id : Prefs.favs(ctx, kind)) {
            Item f = Data.find(kind, id);
            if (f != null) fr.add(f);
        }
        // Null rather than an empty row, so callers never show a favorites row with no cards.
        if (fr.isEmpty()) return null;
        return new Data.Row(FAV_TITLE, fr);
    }

    /** Alterna un favorito con aviso y refresca la fila si se llama desde el menú. */
    static void toggleFav(Context ctx, Item it) {
        // Items that Prefs.canFav refuses are ignored without any message.
        if (!Prefs.canFav(it)) return;
        if (Data.isAdult(it)) { // contenido adulto: no se agrega a favoritos
            Toast.makeText(ctx, "El contenido para adultos no se agrega a favoritos", Toast.LENGTH_SHORT).show();
            return;
        }
        // The toast shows "agregado" when Prefs.toggleFav returns true and "quitado" otherwise.
        Toast.makeText(ctx, Prefs.toggleFav(ctx, it)
                ? "★ " + it.name + " agregado a favoritos"
                : it.name + " quitado de favoritos", Toast.LENGTH_SHORT).show();
        // Only refreshed in place when called with this activity; calls from other screens rely on
        // onResume's signature check to rebuild the section.
        if (ctx instanceof MainActivity) ((MainActivity) ctx).refreshFavRow();
    }

    /** Refresca ★ Favoritos en el lugar (fila 0): la agrega, la cambia o la
     *  quita con notify puntual, sin rearmar las demás filas. */
    void refreshFavRow() {
        // Only real sections have a favorites row; home and search return at once.
        if (rowsAdapter == null || !("live".equals(cur) || "movie".equals(cur) || "series".equals(cur))) return;
        List<Data.Row> data = rowsAdapter.data;
        // show() always puts favorites first, so its presence is detected by the title of row 0
        // alone.
        boolean hasFav = !data.isEmpty() && FAV_TITLE.equals(data.get(0).title);
        Data.Row fr = favRow(this, cur);
        // Si el ★ se quitó desde una tarjeta enfocada de la propia fila de
        // favoritos, la tarjeta sale enseguida y el foco pasa a la vecina
        // (o, si era la última, a la primera tarjeta de la fila siguiente).
        if (hasFav) {
            // The holder is null when row 0 has scrolled off screen; then the focus-preserving
            // path is skipped and the generic update below runs.
            RecyclerView.ViewHolder favHolder = rows.findViewHolderForAdapterPosition(0);
            if (favHolder instanceof RowsAdapter.RowVH) {
                RowsAdapter.RowVH vh = (RowsAdapter.RowVH) favHolder;
                // The special path only applies while focus is inside the favorites row itself.
                if (vh.list.hasFocus()) {
                    RecyclerView r = vh.list;
                    RecyclerView.Adapter<?> ad = r.getAdapter();
                    View focused = r.getFocusedChild();
                    int pos = focused == null ? -1 : r.getChildAdapterPosition(focused);
                    // The focused card's id missing from favorites means it was just unmarked from
                    // this card.
                    if (ad instanceof CardAdapter && pos >= 0
                            && pos < ((CardAdapter) ad).items.size()
                            && !Prefs.favs(this, cur).contains(((CardAdapter) ad).items.get(pos).id)) {
                        List<Item> left = ((CardAdapter) ad).items;
                        if (left.size() > 1) {
                            // foco a la vecina antes de sacar la tarjeta
                            int nxt = (pos + 1 < left.size()) ? pos + 1 : pos - 1;
                            RecyclerView.LayoutManager favLm = r.getLayoutManager();
                            View keep = favLm == null ? null : favLm.findViewByPosition(nxt);
                            // Focus moves before the removal so that, when the card's view goes
                            // away, focus is already on a card that stays.
                            if (keep != null) keep.requestFocus();
                            // The CardAdapter's own list is edited in place and reused as the new
                            // row, so adapter and outer data keep pointing to the same items.
                            left.remove(pos);
                            ad.notifyItemRemoved(pos);
                            // The outer row is replaced without notifying RowsAdapter, so the
                            // favorites row is not rebound and only the single card animates out.
                            data.set(0, new Data.Row(FAV_TITLE, left));
                        } else {
                            // favorita última: foco a la fila siguiente y se quita la fila
                            RecyclerView.ViewHolder h1 = rows.findViewHolderForAdapterPosition(1);
                            // With only one favorite left, focus goes to the first card of the
                            // next row, if it is laid out, before the whole favorites row is
                            // removed.
                            if (h1 instanceof RowsAdapter.RowVH) {
                                RecyclerView r1 = ((RowsAdapter.RowVH) h1).list;
                                if (r1.getChildCount() > 0) r1.getChildAt(0).requestFocus();
                            }
                            data.remove(0);
                            rowsAdapter.notifyItemRemoved(0);
                        }
                        // The signature is updated so onResume does not rebuild the section for a
                        // change already shown.
                        specialSig = sig(fr) + "|" + sig(special(cur));
                        return;
                    }
                }
            }
        }
        // Generic path: replace, remove or insert row 0 to match the current favorites, notifying
        // only that position.
        if (hasFav && fr != null) {
            data.set(0, fr);
            rowsAdapter.notifyItemChanged(0);
        } else if (hasFav) {
            data.remove(0);
            rowsAdapter.notifyItemRemoved(0);
        } else if (fr != null) {
            data.add(0, fr);
            rowsAdapter.notifyItemInserted(0);
        }
        specialSig = sig(fr) + "|" + sig(special(cur));
    }

    /**
     * For live, builds "Vistos recientemente" from recent channel ids; for movie and series,
     * builds "Seguir viendo" from the continue list filtered by item kind; any other kind yields
     * null.
     */
    static Data.Row specialRow(Context ctx, String kind) {
        List<Item> items = new ArrayList<>();
        if ("live".equals(kind)) {
            // "Vistos recientemente": los últimos canales abiertos.
            for (String id : Prefs.recent(ctx)) {
                // Recent ids with no loaded channel are skipped, so a channel removed from the
                // catalog drops out silently.
                Item it = Data.findLive(id);
                if (it != null) items.add(it);
            }
            if (items.isEmpty()) return null;
            return new Data.Row("Vistos recientemente", items);
        }
        // Seguir viendo: películas en "movie", episodios en "series".
        for (Item it : Prefs.continueList(ctx)) {
            if (Data.isAdult(it)) continue; // el contenido adulto no se muestra en Seguir viendo
            if ("movie".equals(kind) && "movie".equals(it.kind)) items.add(it);
            // A series section lists episodes, not series items, so playback can resume from the
            // episode.
            if ("series".equals(kind) && "episode".equals(it.kind)) items.add(it);
        }
        if (items.isEmpty()) return null;
        return new Data.Row("Seguir viendo", items);
    }

    /** Firma de una fila: ids + posición redondeada a 10 s, para saber si
     *  hay que repintarla. */
    static String sig(Data.Row r) {
        // A missing row gives an empty signature, so "no row" and "row appeared" compare as
        // different.
        if (r == null) return "";
        StringBuilder sb = new StringBuilder();
        // Positions are bucketed to 10 s: item 7 at 125,000 ms and item 9 at 0 give "7:12,9:0,";
        // playing a few more seconds within the same bucket does not trigger a rebuild.
        for (Item it : r.items) sb.append(it.id).append(':').append(it.pos / 10_000L).append(',');
        return sb.toString();
    }

    /**
     * Builds the full row list for a section and records its signature; resetFocus also repaints
     * the hero from the first card and focuses it.
     */
    void show(String kind, boolean resetFocus) {
        List<Data.Row> data = new ArrayList<>();
        Data.Row fav = favRow(this, kind);
        Data.Row sp = special(kind);
        specialSig = sig(fav) + "|" + sig(sp);
        // ★ Favoritos primero; después las filas de comportamiento y el catálogo.
        if (fav != null) data.add(fav);
        if (sp != null) data.add(sp);
        List<Data.Row> cat = Data.rows.get(kind);
        if (cat != null) {
            // Locked catalog rows never appear in the section view.
            for (Data.Row r : cat) if (!r.locked) data.add(r);
        }
        rowsAdapter.setRows(data);

        if (data.isEmpty()) {
            message("No hay contenido en esta sección.");
            return;
        }
        if (resetFocus) {
            // Safe to index item 0 because favRow and specialRow return null when empty; this
            // relies on catalog rows also having at least one item.
            hero(data.get(0).items.get(0));
            focusFirstCard();
        }
    }

    void message(String text) { msg.setText(text); msg.setVisibility(View.VISIBLE); }

    /** Lleva las filas arriba de todo y pone el foco en la primera tarjeta de la primera fila. */
    void focusFirstCard() {
        rows.scrollToPosition(0);
        rows.post(() -> {
            RecyclerView.ViewHolder vh = rows.findViewHolderForAdapterPosition(0);
            if (vh instanceof RowsAdapter.RowVH) {
                final RecyclerView r = ((RowsAdapter.RowVH) vh).list;
                r.post(() -> {
                    RecyclerView.LayoutManager lm = r.getLayoutManager();
                    View first = lm == null ? null : lm.findViewByPosition(0);
                    if (first != null) first.requestFocus();
                });
            }
        });
    }

    void doSearch(String raw) {
        // The kind is captured now, so a section change during the search can be detected when it
        // finishes.
        final String kind = cur;
        final boolean single = !"search".equals(kind);
        // Home or any unknown value of cur does nothing.
        if (single && !"live".equals(kind) && !"movie".equals(kind) && !"series".equals(kind)) return;
        final String query = raw.trim();
        msg.setVisibility(View.GONE);

        // Inside a section, fewer than 2 characters restores the normal rows; incrementing
        // searchSeq discards any search still running.
        if (single && query.length() < 2) {
            // En una sección, con menos de 2 letras vuelven las filas normales.
            searchSeq++;
            loading.setVisibility(View.GONE);
            if (Data.rows.containsKey(kind)) show(kind, false);
            return;
        }
        // In global search, too short a query clears results and shows a hint instead.
        if (query.length() < 2) {
            searchSeq++;
            loading.setVisibility(View.GONE);
            rowsAdapter.setRows(new ArrayList<Data.Row>());
            message("Escribe al menos 2 letras");
            return;
        }

        // This search's number; any later keystroke or reset increments searchSeq and makes it
        // stale.
        final int seq = ++searchSeq;
        loading.setVisibility(View.VISIBLE);
        SX.execute(() -> {
            List<Data.Row> res = new ArrayList<>();
            // A section search returns up to 200 hits in one "Resultados" row; the global search
            // returns up to 60 per section in three rows.
            String[][] secs = single ? new String[][]{{kind, "Resultados"}}
                    : new String[][]{{"live", "TV en vivo"}, {"movie", "Películas"}, {"series", "Series"}};
            for (String[] s : secs) {
                // Checked before each section so an abandoned global search stops early instead of
                // scanning all three catalogs.
                if (seq != searchSeq) return;               // escribieron otra cosa: abandonar
                List<Item> hits = Data.search(s[0], query, single ? 200 : 60);
                // Sections with no hits get no row; the title carries the count, for example
                // "Películas (12)".
                if (!hits.isEmpty()) res.add(new Data.Row(s[1] + " (" + hits.size() + ")", hits));
            }
            Api.UI.post(() -> {
                // Checked again on the UI thread: a newer search or a section change since it
                // started means the result is thrown away.
                if (seq != searchSeq || !kind.equals(cur)) return;
                loading.setVisibility(View.GONE);
                rowsAdapter.setRows(res);
                if (res.isEmpty())
                    message("Sin resultados para \"" + query + "\"");
            });
        });
    }

    /**
     * True only while select() clears the search text in code; the TextWatcher ignores changes
     * made meanwhile.
     */
    boolean callando;

    void showKeyboard() {
        // Posted so the request runs after the field has taken focus.
        search.post(() -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(search, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
    }

    /**
     * Called for every card focus change: scrolls the outer list when the row changes and
     * debounces the hero repaint.
     */
    @Override public void onFocus(final Item item, int row) {
        if (row != focusedRow && row >= 0) {
            focusedRow = row;
            // Cambios de fila seguidos (menos de 260 ms): salto instantáneo;
            // si no, scroll suave con la fila alineada arriba.
            RecyclerView.LayoutManager lm = rows.getLayoutManager();
            long ahora = SystemClock.uptimeMillis();
            // Two row changes 200 ms apart count as a run and jump instantly; 300 ms apart scroll
            // smoothly.
            boolean racha = ahora - lastRowMove < 260;
            lastRowMove = ahora;
            if (racha && lm instanceof LinearLayoutManager) {
                ((LinearLayoutManager) lm)
                        .scrollToPositionWithOffset(row, 0);
            } else if (lm != null) {
                // velocidad fija de 45 ms por pulgada; la fila queda pegada al borde superior
                RecyclerView.SmoothScroller s = new LinearSmoothScroller(this) {
                    @Override protected float calculateSpeedPerPixel(
                            DisplayMetrics dm) {
                        // Milliseconds per pixel: 45 divided by the dpi is 45 ms per inch, so at
                        // 320 dpi each pixel takes about 0.14 ms and speed is the same on any
                        // density.
                        return 45f / dm.densityDpi;
                    }
                    @Override protected int getVerticalSnapPreference() {
                        // Snapping to start aligns the focused row with the top edge.
                        return SNAP_TO_START;
                    }
                };
                s.setTargetPosition(row);
                lm.startSmoothScroll(s);
            }
        }
        // The hero repaints only after focus rests 220 ms, so scrolling quickly across cards does
        // not fire a detail request for each card.
        handler.removeCallbacks(heroTask);
        // Debounce: el héroe se actualiza cuando el foco se queda quieto.
        heroTask = () -> hero(item);
        handler.postDelayed(heroTask, 220);
    }

    /**
     * Time of the last row change, on the uptime clock, which does not jump when the wall clock
     * changes.
     */
    long lastRowMove;

    @Override public void onClick(final Item item, List<Item> row, int pos) {
        switch (item.kind) {
            case "live":
                // la cola = los canales de la misma fila, desde la posición abierta
                Nav.queue = row;
                startActivity(new Intent(this, PlayerActivity.class).putExtra("i", pos));
                break;
            case "episode": {
                // An episode plays alone as a one-item queue.
                List<Item> l = new ArrayList<>();
                l.add(item);
                Nav.queue = l;
                startActivity(new Intent(this, PlayerActivity.class).putExtra("i", 0));
                break;
            }
            default:
                // A "seguir viendo" item with a saved position plays directly; every other movie
                // or series opens the detail screen through Nav.item.
                if (item.seguir && item.pos > 0) {   // acelerador "seguir viendo"
                    List<Item> l = new ArrayList<>();
                    l.add(item);
                    Nav.queue = l;
                    startActivity(new Intent(this, PlayerActivity.class).putExtra("i", 0));
                } else {
                    Nav.item = item;
                    startActivity(new Intent(this, DetailActivity.class));
                }
        }
    }

    @Override public void onTitle(int row) {
        // En la búsqueda no hay carpetas por fila.
        if ("search".equals(cur)) return;
        // The row index refers to the current section's rows, as openFolders expects.
        openFolders(cur, row);
    }

    /** Carpetas de una sección. Si la fila es de la sección actual, manda su
     *  título para que la pantalla lo muestre de entrada. */
    void openFolders(String kind, int row) {
        // A title is sent only when the row belongs to the current section and is in range; from
        // home or from the folders button in search it is empty.
        String title = kind.equals(cur) && row >= 0 && row < rowsAdapter.data.size()
                ? rowsAdapter.data.get(row).title : "";
        startActivity(new Intent(this, BrowseActivity.class)
                .putExtra("kind", kind).putExtra("row", row).putExtra("title", title));
    }

    // ---- Héroe ----

    static String join(String... parts) {
        // Skips null and empty parts, so join("2020", "", "★ 7") gives "2020  ·  ★ 7" with no
        // doubled separator.
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p == null || p.isEmpty()) continue;
            if (sb.length() > 0) sb.append("  ·  ");
            sb.append(p);
        }
        return sb.toString();
    }

    static String stars(String rating) {
        try {
            // Parse errors and values of zero or less give no stars; "7.0" gives "★ 7" and "6.8"
            // gives "★ 6.8".
            double r = Double.parseDouble(rating);
            if (r <= 0) return "";
            return "★ " + (r == Math.floor(r) ? String.valueOf((int) r) : String.format(Locale.US, "%.1f", r));
        } catch (Exception e) { return ""; }
    }

    static String duration(JSONObject d) {
        // duration_secs is preferred; only when it gives zero or less is the "h:m:s" text tried.
        long sec = Item.num(Item.s(d, "duration_secs"));
        if (sec <= 0) {
            String p = Item.s(d, "duration");
            String[] hms = p.split(":");
            // Example: "01:45:30" gives 3600 + 2700 + 30 = 6330 s, shown as "1 h 45 min"; 2400 s
            // gives "40 min"; any other number of parts leaves sec at 0 and nothing is shown.
            if (hms.length == 3)
                sec = Item.num(hms[0]) * 3600 + Item.num(hms[1]) * 60 + Item.num(hms[2]);
        }
        if (sec <= 0) return "";
        long h = sec / 3600, m = (sec % 3600) / 60;
        return h > 0 ? h + " h " + m + " min" : m + " min";
    }

    /**
     * The hero container, hidden and shown by the compact-mode scroll listener and by select().
     */
    View heroBox;

    boolean compact;

    /**
     * The "fav|special" signature of the rows on screen; onResume compares it to decide whether to
     * rebuild.
     */
    String specialSig = "";

    /**
     * Sets heroItem first so async callbacks started here can tell whether they are still current.
     */
    void hero(Item it) {
        heroItem = it;
        // Episodes show their series name as the title and their own name in the plot line.
        hTitle.setText(it.kind.equals("episode") && !it.sname.isEmpty() ? it.sname : it.name);
        // Movies fall into default; the position of the default label does not affect matching, so
        // series and episode still use their own cases.
        switch (it.kind) {
            case "live":
                hMeta.setText(join(it.num > 0 ? "Canal " + it.num : "", it.catName));
                hPlot.setText("");
                setBackdrop("");
                // The identity check drops a guide answer that arrives after the hero has changed.
                Data.shortEpg(this, it.id, plot -> {
                    if (heroItem == it) hPlot.setText(plot);
                });
                // el "ahora" cambia solo: se refresca cada minuto
                handler.removeCallbacks(epgTick);
                // The first refresh waits a full minute because shortEpg has just run; removing
                // first keeps one tick chain.
                handler.postDelayed(epgTick, 60_000);
                break;
            default:
                // Meta from the item shows at once; it is replaced when the detailed info arrives.
                hMeta.setText(join(it.year, stars(it.rating),
                        it.pos > 0 ? "Continuar desde " + PlayerActivity.fmt(it.pos) : ""));
                hPlot.setText("");
                setBackdrop("");
                Data.vodInfo(this, it.id, d -> {
                    if (heroItem != it) return;
                    if (d == null) return;
                    // Year and rating from the catalog item win; the detail response only fills
                    // those that are empty.
                    String year = it.year.isEmpty() ? Item.year(Item.s(d, "releasedate")) : it.year;
                    String rating = it.rating.isEmpty() ? Item.s(d, "rating") : it.rating;
                    hMeta.setText(join(year, duration(d), stars(rating), Item.s(d, "genre"),
                            it.pos > 0 ? "Continuar desde " + PlayerActivity.fmt(it.pos) : ""));
                    String plot = Item.s(d, "plot");
                    if (plot.isEmpty()) plot = Item.s(d, "description");
                    // With no TMDB language configured the panel's plot is shown; otherwise
                    // sinopsis fetches it, and its callback also checks the hero is still current.
                    if (DetailActivity.idiomaTmdb().isEmpty()) hPlot.setText(plot);
                    else {
                        hPlot.setText("");
                        DetailActivity.sinopsis(this, "movie", d, t -> { if (heroItem == it) hPlot.setText(t); });
                    }
                    // Falls back to cover_big when no backdrop_path is present.
                    String bd = Item.first(d.opt("backdrop_path"));
                    if (bd.isEmpty()) bd = Item.s(d, "cover_big");
                    setBackdrop(bd);
                });
                break;
            case "series":
                hMeta.setText(join(it.year, stars(it.rating), it.genre));
                // con idioma TMDB configurado no se muestra la sinopsis del panel
                String t = DetailActivity.idiomaTmdb().isEmpty() ? it.plot : "";
                hPlot.setText(t);
                setBackdrop(it.backdrop);
                break;
            case "episode":
                hMeta.setText(join(
                        "Temporada " + it.season,
                        "Episodio " + it.episode,
                        it.pos > 0 ? "Continuar desde " + PlayerActivity.fmt(it.pos) : ""));
                hPlot.setText(it.name);
                setBackdrop("");
                break;
        }
    }

    void setBackdrop(String url) {
        // Called from async callbacks, so a dead activity is ignored before Glide is used.
        if (App.dead(this)) return;
        if (url == null) url = "";
        // A repeat of the current URL is skipped, so moving between cards of the same item does
        // not restart the image load.
        if (url.equals(backdropUrl)) return;
        backdropUrl = url;

        if (url.isEmpty()) {
            // Clearing the request and the drawable leaves the backdrop empty instead of showing
            // the previous poster.
            Glide.with(this).clear(backdrop);
            backdrop.setImageDrawable(null);
            return;
        }
        // In light mode the load waits 700 ms and decodes at 960×540 in RGB_565, without
        // animation; only the last URL requested within that window loads.
        if (Prefs.liviano(this)) {
            // modo liviano: el fondo se carga con demora, a 540p y sin animación
            handler.removeCallbacks(bdLater);
            final String u = url;
            bdLater = () -> {
                // Checks that this URL is still the current one when the delay ends, and that the
                // activity is still alive.
                if (App.dead(this) || !u.equals(backdropUrl)) return;
                Glide.with(this).load(u).format(DecodeFormat.PREFER_RGB_565)
                        .override(960, 540).dontAnimate().into(backdrop);
            };
            handler.postDelayed(bdLater, 700);
            return;
        }
        // RGB_565 uses half the memory of full-color decoding; the 400 ms cross-fade runs only in
        // normal mode.
        Glide.with(this).load(url).format(DecodeFormat.PREFER_RGB_565)
                .transition(DrawableTransitionOptions.withCrossFade(400))
                .into(backdrop);
    }

    // ---- Ajustes / sesión ----

    void settings() {
        // versionName stays empty if the package lookup throws.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) {}
        final String v = version;

        // Item order must match the switch cases 0 to 7; item 8, the version line, has no case, so
        // tapping it only closes the list.
        String[] items = {
                "Recargar canales, películas y guía",
                "Buscar actualización",
                "Liberar espacio (si la tele está llena o no deja actualizar)",
                "Reproductor: " + ("1".equals(Prefs.get(this, "ext"))
                        ? "del aparato (películas)"
                        : Prefs.vlc(this) ? "compatible" : "normal")
                        + "   (si algo no se ve bien, probá otro)",
                "Si un canal se corta, se traba o queda negro",
                "Cambiar PIN de adultos",
                "¿Algo no anda? Pedí ayuda a tu vendedor",
                "Cerrar sesión",
                "Versión " + v + "  ·  usuario " + Prefs.get(this, "user"),
        };
        new AlertDialog.Builder(this).setTitle("Ajustes").setItems(items, (d, w) -> {
                    switch (w) {
                        case 0:
                            // Borrar catálogos y guía y volver a bajarlos sin salir de la sección.
                            Data.borrarCatalogo(this);
                            // Memory and guide caches are cleared after the stored catalog, so the
                            // next load has to download everything again.
                            Data.clear();
                            Data.epgClear();
                            handler.removeCallbacks(epgTick);
                            // Restarting the tick refreshes the hero guide at once when a channel
                            // is focused; it stops on its own otherwise.
                            handler.post(epgTick);
                            if (homeShown())  {
                                updateHome();
                                preload(0);
                            }
                            else  {
                                // From search the reload goes to live, since search is not a
                                // section with its own catalog.
                                select("search".equals(cur)? "live" : cur);
                            }
                            Toast.makeText(this, "Recargando canales, películas y guía…", Toast.LENGTH_SHORT).show();
                            break;
                        case 1: Updater.checkNow(this); break;
                        case 2: Limpieza.liberar(this); break;
                        case 3: reproductorDialog(); break;
                        case 4: arreglosDialog(); break;
                        case 5: Pin.change(this); break;
                        case 6: {
                            String modelo = (Build.MANUFACTURER + " " + Build.MODEL).trim();
                            new AlertDialog.Builder(this).setTitle("¿Algo no anda?")
                                    .setMessage("Avisale a tu vendedor y pasale estos datos:\n\n"
                                            + "Usuario: " + Prefs.get(this, "user") + "\n"
                                            + "Aparato: " + modelo + "\n"
                                            + "Versión de la app: " + v + "\n\n"
                                            + "Él puede revisar y ajustar este aparato desde su panel, "
                                            + "sin que tengas que tocar nada.")
                                    .setPositiveButton("Entendido", null).show();
                            break;
                        }
                        case 7: logout(); break;
                    }
                }).show();
    }

    /** Elección del reproductor: normal, compatible (VLC en los canales) o el
     *  del aparato para películas y series. Si lo fijó el panel, solo se muestra. */
    void reproductorDialog() {
        // A "motor" value set from the panel overrides the user's choice, so the dialog becomes
        // read-only.
        if (!Prefs.tune(this, "motor").isEmpty()) {
            // fijado desde el panel: se muestra de solo lectura
            fijoAdmin("Reproductor", Prefs.vlc(this) ? "compatible (VLC)" : "normal");
            return;
        }
        // Current choice: "ext" = "1" selects item 2, otherwise VLC selects item 1, otherwise item
        // 0.
        int sel = "1".equals(Prefs.get(this, "ext")) ? 2 : Prefs.vlc(this) ? 1 : 0;
        String[] opts = {
            "Normal (recomendado)",
            "Compatible: VLC en los canales (si la imagen se traba, queda negra o el audio se adelanta)",
            "Del aparato: películas y series con el reproductor de la tele"
        };
        new AlertDialog.Builder(this).setTitle("Reproductor")
            .setSingleChoiceItems(opts, sel, (d, w) -> {
                // Choosing normal on a small device stores "exo" instead of empty, while "ext" is
                // cleared for every choice except item 2.
                Prefs.put(this, "motor_user", w == 1 ? "vlc" : w == 0 && Prefs.chico(this) ? "exo" : "");
                Prefs.put(this, "ext", w == 2 ? "1" : "");
                Toast.makeText(this, "Reproductor: "
                        + (w == 0 ? "normal" : w == 1 ? "compatible" : "del aparato")
                        + " (se usa al abrir el próximo canal o película)", Toast.LENGTH_LONG).show();
                d.dismiss();
            }).show();
    }

    /** Arreglos para canales que se cortan: se marcan, se guardan y se usan
     *  al abrir el próximo canal. "Volver a lo normal" los apaga todos. */
    void arreglosDialog() {
        String[] opts = {
            "Frenar apenas el video\n   Si el canal se corta seguido. Va un poquito más lento (no se nota) y junta reserva para no cortarse.",
            "Formato HLS\n   Si con lo normal el canal se corta o no abre. Tarda un poco más en abrir."
        };
        // The listener updates this array as boxes are ticked, and "Guardar" reads it, so nothing
        // is written on cancel.
        boolean[] marcados = {Prefs.frenar(this), Prefs.liveHls(this)};
        new AlertDialog.Builder(this)
            .setTitle("Si un canal se corta, se traba o queda negro\n"
                    + "Marcá una, guardá y probá el canal. Si no mejora, probá otra.")
            .setMultiChoiceItems(opts, marcados, (d, w, on) -> marcados[w] = on)
            .setPositiveButton("Guardar", (d, w) -> {
                Prefs.put(this, "frenar_user", marcados[0] ? "1" : "");
                Prefs.put(this, "formato_user", marcados[1] ? "hls" : "");
                // The extra line appears when the panel has set either tune key, in which case
                // those settings take precedence over the user's.
                Toast.makeText(this, "Guardado. Se usa al abrir el próximo canal."
                        + (!Prefs.tune(this, "frenar").isEmpty() || !Prefs.tune(this, "live").isEmpty()
                        ? "\nAlgunos los fijó el administrador desde el panel y mandan esos." : ""),
                        Toast.LENGTH_LONG).show();
            })
            .setNeutralButton("Volver a lo normal", (d, w) -> {
                Prefs.put(this, "frenar_user", "");
                // Also clears "swd_user", which this dialog does not show as a checkbox.
                Prefs.put(this, "swd_user", "");
                Prefs.put(this, "formato_user", "");
                Toast.makeText(this, "Todo en lo normal (lo recomendado).", Toast.LENGTH_SHORT).show();
            })
            .setNegativeButton("Cancelar", null).show();
    }

    /** Prende o apaga el modo compatible (VLC), salvo que lo haya fijado el panel. */
    void compatDialog() {
        // Same panel override rule as reproductorDialog: a set "motor" tune only shows the fixed
        // value.
        if (!Prefs.tune(this, "motor").isEmpty()) {
            fijoAdmin("Modo compatible", Prefs.vlc(this) ? "SÍ" : "NO");
            return;
        }
        boolean on = Prefs.vlc(this);
        new AlertDialog.Builder(this)
            .setTitle("Modo compatible")
            .setMessage(
                on ? "Está prendido. ¿Volver al modo normal (más rápido para cambiar de canal)?"
                   : "Prendelo solo si la imagen se traba, queda negra o el audio se adelanta. ¿Prenderlo?"
            )
            .setPositiveButton(on ? "Volver al normal" : "Prender", (d, w) -> {
                // Turning compatible mode off stores "exo" on a small device and empty elsewhere;
                // turning it on stores "vlc".
                Prefs.put(this, "motor_user", on ? (Prefs.chico(this) ? "exo" : "") : "vlc");
                Toast.makeText(this, on ? "Modo normal" : "Modo compatible prendido",
                    Toast.LENGTH_SHORT).show();
            })
            .setNegativeButton("Cancelar", null).show();
    }

    /** Nombre del motor que se usará, indicando si lo resolvió la app sola, si
     *  lo eligió el usuario o si lo fijó el panel. */
    String motorName() {
        // The panel value wins over the user's, which wins over automatic.
        String forzado = Prefs.tune(this, "motor");
        String user = Prefs.get(this, "motor_user");
        String eng = Prefs.vlc(this) ? "VLC" : "ExoPlayer";
        if (!forzado.isEmpty()) return eng + " (lo fijó el administrador)";
        Prefs.chico(this);
        // The memory part is added only when Prefs.ramMB is positive; 3072 MB shows as "memoria
        // 3.0 GB".
        String extra = (Prefs.ramMB > 0 )
                ? String.format(Locale.US, " · memoria %.1f GB%s", Prefs.ramMB / 1024.0, Prefs.chico(this) ? ", aparato chico" : "")
                : "";
        if (user.isEmpty()) return "Automático (ahora " + eng + extra + ")";
        return eng + "  ✓";
    }

    /** Formato del LIVE: TS o HLS, marcando si lo fijó el administrador. */
    String formatoName() {
        // Only "ts" or "hls" from the panel count as fixed; any other tune value shows the
        // effective format as the user's own.
        String forzado = Prefs.tune(this, "live");
        String eff = Prefs.liveHls(this) ? "HLS" : "TS";
        if ("ts".equals(forzado) || "hls".equals(forzado)) eff += " (lo fijó el administrador)";
        else eff += "  ✓";
        return eff;
    }

    /**
     * Shared read-only notice for settings fixed from the panel.
     */
    void fijoAdmin(String titulo, String valor) {
        new AlertDialog.Builder(this).setTitle(titulo)
                .setMessage("En este aparato está fijo en " + valor
                        + " desde el panel del administrador (Panel TV → Ajustar).\n\n"
                        + "Para que lo elija la tele, el administrador tiene que ponerlo en Automático ahí.")
                .setPositiveButton("Entendido", null).show();
    }

    void formatoDialog() {
        String f = Prefs.tune(this, "live");
        // Only the two known values lock the dialog.
        if ("ts".equals(f) || "hls".equals(f)) {
            fijoAdmin("Formato de canales en vivo", "hls".equals(f) ? "HLS" : "TS");
            return;
        }
        String[] opts = new String[]{ "TS (recomendado: abre más rápido)", "HLS (si con TS se corta)" };
        int selFmt = Prefs.liveHls(this) ? 1 : 0;
        new AlertDialog.Builder(this).setTitle("Formato de canales en vivo")
            .setSingleChoiceItems(opts, selFmt, (d, w) -> {
                Prefs.put(this, "formato_user", w == 1 ? "hls" : "");
                Toast.makeText(this, "Formato: " + (w == 1 ? "HLS" : "TS") + " (se usa al abrir el próximo canal)", Toast.LENGTH_SHORT).show();
                d.dismiss();
            }).show();
    }

    void motorDialog() {
        if (!Prefs.tune(this, "motor").isEmpty()) {
            fijoAdmin("Motor de reproducción", "vlc".equals(Prefs.tune(this, "motor")) ? "VLC" : "ExoPlayer");
            return;
        }
        String u = Prefs.get(this, "motor_user");
        String[] opts = new String[]{
            "Automático: lo elige el tipo de TV (recomendado)",
            "ExoPlayer: más rápido para cambiar de canal",
            "VLC: si la imagen se traba, queda negra o el audio se adelanta"
        };
        // The stored value maps back to the radio index: "exo" is 1, "vlc" is 2, anything else is
        // automatic (0).
        int selM = "exo".equals(u) ? 1 : "vlc".equals(u) ? 2 : 0;
        new AlertDialog.Builder(this).setTitle("Motor de reproducción")
            .setSingleChoiceItems(opts, selM, (d, w) -> {
                Prefs.put(this, "motor_user", w == 1 ? "exo" : w == 2 ? "vlc" : "");
                // Automatic also clears the "engine" key.
                if (w == 0)  Prefs.put(this, "engine", "");
                // Shows the text before the first colon of the option, for example "ExoPlayer".
                Toast.makeText(this, "Motor: " + opts[w].split(":")[0], Toast.LENGTH_SHORT).show();
                d.dismiss();
            }).show();
    }

    void logout() {
        // Fuera del modo directo se avisa al panel que se cerró la sesión.
        if (!Prefs.direct(this)) {
            // The logout request is sent without waiting: both callbacks ignore the result and the
            // local logout runs right away.
            Api.json(Prefs.tb(this) + "/logout", null,
                    new Api.Cb() {
                        @Override public void err(int code) {}
                        @Override public void ok(Object data) {}
                    });
        }
        // The full local logout, unlike sessionExpired, which calls Prefs.logout.
        Prefs.logoutFull(this);
        toStart();
    }

    /**
     * Used for 401 answers from any catalog load.
     */
    void sessionExpired() {
        Prefs.logout(this);
        toStart();
    }

    void toStart() {
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back on the start screen cannot
        // return here.
        startActivity(new Intent(this, StartActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    /**
     * Back goes home from a section, then to the tab or search field from inside the rows, and
     * exits only on a second press within 2.5 s.
     */
    @Override public void onBackPressed() {
        // Atrás desde una sección vuelve al menú principal.
        if (homeRoot != null && !homeShown()) { showHome(); return; }
        // Atrás desde las filas vuelve a las pestañas (o al buscador).
        View f = getCurrentFocus();
        // Focus inside the rows list, at any depth, goes back to the current tab; sel stays 0 if
        // cur matches no kind.
        if (f != null && inside(f, rows)) {
            int sel = 0;
            for (int i = 0; i < KINDS.length; i++) if (KINDS[i].equals(cur)) sel = i;
            rows.scrollToPosition(0);
            focusedRow = -1;
            if ( "search".equals(cur) ) search.requestFocus();
            else tabs[sel].requestFocus();
            return;
        }
        long now = System.currentTimeMillis();
        // Two presses less than 2500 ms apart exit; a slower second press only resets the timer
        // and shows the hint again.
        if (now - lastBack < 2500) { super.onBackPressed(); return; }
        lastBack = now;
        Toast.makeText(this, "Presiona atrás otra vez para salir", Toast.LENGTH_SHORT).show();
    }

    /**
     * Walks up the parent chain; a null view or an unrelated view gives false.
     */
    static boolean inside(View v, View ancestor) {
        ViewParent p = v == null ? null : v.getParent();
        while (p != null) { if (p == ancestor) return true; p = p.getParent(); }
        return false;
    }

    /**
     * Wall-clock time of the last Back that showed the exit hint; 0 at start, so the first press
     * never exits.
     */
    long lastBack;

}
