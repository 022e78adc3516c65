/*
 * Runs the category-and-item browser for one content kind, and for live channels on TV-like
 * devices a preview player that can grow to full screen in place. Categories feed the item list
 * through showCat and setItems; focusing an item debounces into info, and a click goes through
 * open, which either starts another activity or calls preview and then load. load (or vlcPreview
 * for the VLC engine) bumps the generation counter pgen, arms timers on the Handler h, resolves
 * the stream URL inside Api.EX and posts the result back through Api.UI, where it is dropped if
 * pgen has moved on. Every timer and async callback checks pgen or the current item before acting,
 * so releasePreview, a new channel or a handoff to PlayerActivity in full() cancels stale work
 * without extra bookkeeping. onStop releases the preview, and onStart either takes back a
 * handed-over player through takeBack or reloads the channel after a short delay.
 */
package com.alnolor.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLivePlaybackSpeedControl;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BrowseActivity extends AppCompatActivity {

    /**
     * Content kind from the launching intent; onCreate finishes at once when it is missing or not
     * a key of Data.rows, so the rest of the code can assume it is a valid key.
     */
    String kind;
    RecyclerView catList, itemList;
    ImageView backdrop;
    TextView iTitle, iMeta, iPlot, catTitle;

    /**
     * Left-hand category list in display order: the search row at index 0, then favourites and the
     * special row when present, then provider categories (split into blocks in small mode).
     * toggleFav inserts and removes the favourites row, which shifts every later index.
     */
    final List<Data.Row> cats = new ArrayList<>();
    Data.Row buscarRow;                 // categoría "Buscar" (siempre la primera)
    boolean adultOk;                    // PIN de adultos ya ingresado
    /**
     * Index in cats of the shown category, or -1 before the first showCat; showCat ignores a call
     * with the same index, so callers set it to -1 to force a refresh.
     */
    int sel = -1;
    /**
     * Item columns: 1 for the live list, 3 to 5 for the poster grid; both adapters and info branch
     * on cols > 1.
     */
    int cols = 1;
    /**
     * Last URL handed to setBackdrop, used to skip reloading the same image and to drop a delayed
     * load once another item is chosen.
     */
    String backdropUrl = "";
    /**
     * Every delayed task in this class (stall, retry, buffer loop, frame watch, EPG, zap, OSD,
     * resume, debounced info) is posted to this main-looper handler and cancelled by identity with
     * removeCallbacks.
     */
    final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Ids of favourites for this kind, used to draw the star; rebuilt from Prefs after every
     * toggle.
     */
    final Set<String> favSet = new HashSet<>();
    /**
     * infoTask holds the pending debounced info() call so a newer focus change can cancel it
     * before it runs.
     */
    Runnable catTask, infoTask;
    /**
     * infoItem is the item whose details are on screen; async EPG and VOD callbacks compare
     * against it and drop answers for an item no longer shown. playing is the channel the preview
     * plays or will resume; selectInList also sets it without loading.
     */
    Item infoItem, playing;
    Item zapItem;
    /**
     * Queue and index of the playing channel; zapping, the guide, the overlay and the OSD number
     * are computed from them.
     */
    List<Item> playingList;
    int playingPos;

    // === Recuadro de video en vivo (versión tele con overlay) ===
    boolean previewMode, resumePreview, pvHls, pvRetried;
    View previewPane;
    PlayerView pv;
    ExoPlayer pp;
    Player.Listener pvL;
    org.videolan.libvlc.LibVLC pvVlc;
    org.videolan.libvlc.MediaPlayer pvMp;
    org.videolan.libvlc.util.VLCVideoLayout pvVl;
    DefaultTrackSelector pvTs;
    ProgressBar pvLoad;
    TextView pvMsg, pvTitle, pvMeta, pvEpg;
    int pvErrN;         // intentos seguidos por error temporal (backoff)
    /**
     * Generation counter for preview loads: load, vlcPreview, releasePreview and the handoff in
     * full() increment it, and every delayed or async step captures the value and gives up if it
     * changed. volatile makes the latest increment visible to any thread that reads it.
     */
    volatile int pgen;
    /**
     * Armed by the listener each time the state becomes BUFFERING and removed on any other state
     * change, so it only fires after the whole delay was spent buffering; it then reloads the same
     * channel.
     */
    final Runnable pvStall = () -> {        // sin datos: reabre el canal
        if (pp != null && playing != null && pp.getPlaybackState() == Player.STATE_BUFFERING) {
            reabre("sin datos, cargando");
            load(playing);
        }
    };
    /**
     * Value of pgen when pvReintento was scheduled; if any load or release happened since, the
     * retry does nothing.
     */
    int pvReintentoGen;
    /**
     * Only acts while a player of either engine exists and the screen is not finishing; pvHls is
     * re-read from Prefs so the retry starts from the configured stream format rather than the
     * last one tried.
     */
    final Runnable pvReintento = () -> {    // error de canal que no se arregla solo
        if (pvReintentoGen == pgen && (pp != null || pvMp != null)
                && playing != null && !isFinishing()) {
            pvRetried = false;
            pvHls = Prefs.liveHls(this);
            reabre("reintento: el canal no estaba disponible");
            load(playing);
        }
    };
    // Registro de reaperturas (para el panel de datos)
    int pvReab;
    /**
     * Reason of the last reopen with the seconds since the channel was chosen; it and the count in
     * pvReab are written by reabre and reset when a new channel is picked.
     */
    String pvReabPor = "";
    long pvElegido;     // cuándo se eligió el canal
    // Vigilancia: reproduce o junta datos pero casi no salen imágenes
    int pvWatchGen;
    /**
     * Runs once, 10 s after each load; pvWatchGen ties it to that load, so a later load or
     * releasePreview (both bump pgen) makes it return. It only acts with auto-adjust on, a known
     * video format, and the player either playing or buffering with data piling up, meaning data
     * arrives but frames do not.
     */
    final Runnable pvWatch = () -> {
        if (pvWatchGen != pgen || !Prefs.autoAjuste(this)) return;
        if (pp == null || playing == null || pp.getVideoFormat() == null) return;
        // Counts as collecting when the player wants to play and already holds over 5 s ahead but
        // still reports BUFFERING.
        boolean juntando = pp.getPlaybackState() == Player.STATE_BUFFERING
                && pp.getPlayWhenReady()
                && pp.getBufferedPosition() - pp.getCurrentPosition() > 5_000;
        if (!pp.isPlaying() && !juntando) return;
        androidx.media3.exoplayer.DecoderCounters dc = pp.getVideoDecoderCounters();
        if (dc != null && dc.renderedOutputBufferCount >= 30) return;   // fluye: no molestar
        if (!Prefs.tune(this, "motor").isEmpty() || !Prefs.get(this, "motor_user").isEmpty())
            return;      // el motor ya fue elegido: el auto-ajuste no lo pisa
        // Menos de 30 imágenes en 10 s: pasa a VLC
        Prefs.put(this, "engine", "vlc");
        // The message is cut to 160 characters before Device.hb, the same limit used for every hb
        // call in this class.
        String av = "AUTOAJUSTE recuadro trabado ("
                + (dc == null ? 0 : dc.renderedOutputBufferCount) + " imágenes en 10 s): "
                + "motor VLC | " + Build.MANUFACTURER + " " + Build.MODEL;
        Device.hb(this, av.length() > 160 ? av.substring(0, 160) : av);
        // The Exo player is released before load runs again, so the next load either builds a new
        // player or takes the VLC path, depending on what Prefs.vlc returns after the preference
        // write above.
        releasePreview();
        load(playing);
    };
    /**
     * Error type of the first failure since the channel was chosen; later error messages append it
     * when their type differs, e.g. a first IO_NETWORK_CONNECTION_FAILED followed by a PARSING
     * error adds " | antes: IO_NETWORK_CONNECTION_FAILED".
     */
    String pvFirstErr = "";     // primer error del canal, para los reportes
    // Colchón del directo: ajusta la velocidad según la reserva y vuelve al directo si se atrasa
    long pvSaltoMs;             // último salto al directo (uno cada 30 s como mucho)
    /**
     * Self-reposting loop started 3 s after each load and after takeBack; it ends when pp is null,
     * because that check returns before the repost.
     */
    final Runnable pvColchon = new Runnable() {
        public void run() {
            if (pp == null) return;
            if (pp.isPlaying()) {
                // colchon is the buffered time ahead of the playhead; atrasoReal is the distance
                // behind the live edge, known only for items the player reports as live.
                long colchon = pp.getBufferedPosition() - pp.getCurrentPosition();
                long atrasoReal = pp.isCurrentMediaItemLive() ? pp.getCurrentLiveOffset()
                        : C.TIME_UNSET;
                float velActual = pp.getPlaybackParameters().speed;
                long f1 = Prefs.pari(BrowseActivity.this, "f1", 6_000, 0, 60_000);
                long f2 = Prefs.pari(BrowseActivity.this, "f2", 3_000, 0, 60_000);
                long meta = Prefs.pari(BrowseActivity.this, "meta", 10_000, 0, 60_000);
                float v1 = (float) Prefs.par(BrowseActivity.this,
                        "v1", 0.97, 0.80, 1.00);
                float v2 = (float) Prefs.par(BrowseActivity.this,
                        "v2", 0.95, 0.80, 1.00);
                // Speed choice, e.g. with f1=6000, f2=3000, meta=10000, v1=0.97, v2=0.95: a 2 s
                // buffer slows to 0.95; 4 s sits at 0.97; 8 s while already below 0.995 keeps
                // max(current, 0.97) until the buffer reaches 10 s, then goes back to 1; 8 s at
                // speed 1 stays at 1. With braking off the speed is always 1.
                float vel = v1;
                if (Prefs.frenar(BrowseActivity.this)) {
                    if (colchon < f2) vel = v2;
                    else if (colchon >= f1) vel = velActual < 0.995f && colchon < meta
                            ? Math.max(velActual, v1) : 1f;
                } else vel = 1f;
                // Solo cambia si la diferencia es apreciable
                if (Math.abs(vel - velActual) >= 0.004f) pp.setPlaybackSpeed(vel);
                // Jump threshold read from Prefs; playback counts as behind when either the live
                // offset or the buffer itself exceeds it, e.g. with 20000 a 25 s live offset or a
                // 25 s buffer triggers a jump.
                long saltar = Prefs.pari(BrowseActivity.this, "lejos", 20_000, 5_000, 300_000);
                boolean atrasado = (atrasoReal != C.TIME_UNSET && atrasoReal > saltar) || colchon > saltar;
                long ahora = SystemClock.elapsedRealtime();
                // Speed is reset to 1 before jumping; a stream with a known live offset seeks to
                // its default (live) position, while anything without one is reloaded from
                // scratch.
                if (atrasado && playing != null && ahora - pvSaltoMs > 30_000) {
                    pvSaltoMs = ahora;
                    pp.setPlaybackSpeed(1f);
                    reabre("se atrasó: al directo");
                    if (atrasoReal != C.TIME_UNSET) pp.seekToDefaultPosition();
                    else load(playing);
                }
            }
            // Reposts even when not playing, so polling continues through pauses and buffering;
            // the interval comes from the "mira" preference.
            h.postDelayed(this, Prefs.pari(BrowseActivity.this, "mira", 1_000, 250, 10_000));
        }
    };
    TextView fullOsd;
    /**
     * Posted 5 s after each osdFull call; osdFull removes the previous one first, so the OSD stays
     * up while keys keep arriving.
     */
    final Runnable fullOsdHide = () -> { if (fullOsd != null) fullOsd.setVisibility(android.view.View.GONE); };
    static boolean ayudaVista;          // la sugerencia se muestra una sola vez
    /**
     * Appended to every pvError message.
     */
    static final String AYUDA = "\n¿Se repite? Ajustes → «Si un canal se corta, se traba o queda negro»";

    static String servidorDe(String url) {
        try {
            String host = android.net.Uri.parse(url).getHost();
            if (host == null) return "-";
            if (host.matches("[0-9.]+")) return "…" + host.substring(host.lastIndexOf('.'));
            int punto = host.indexOf('.');
            // A host without a dot, or starting with one, is returned whole.
            return punto > 0 ? host.substring(0, punto) : host;
        } catch (Exception err) { return "-"; }
    }
    TextView datos;
    long datosHasta;
    /**
     * Refreshes the data panel once a second; it stops rescheduling as soon as the panel is
     * hidden, and hides the panel itself once full screen has been left.
     */
    final Runnable datosTick = new Runnable() {
        public void run() {
            if (datos == null || datos.getVisibility() != android.view.View.VISIBLE) return;
            if (!enFull) { datos.setVisibility(android.view.View.GONE); return; }
            datos.setText(datosTexto());
            h.postDelayed(this, 1000);
        }
    };
    /**
     * Debounced load for saltar: saltar removes any pending copy before posting, so only the last
     * jump loads, and only if it is still the playing channel.
     */
    final Runnable zapGo = () -> {
        if (zapItem != null && zapItem == playing && !isFinishing()) load(zapItem);
    };
    // === Modo televisión del recuadro: el video ocupa todo, el recuadro es overlay ===
    boolean enFull;
    /**
     * Channel list drawn over the full-screen video; created on the first left press and given
     * first pick of keys in dispatchKeyEvent.
     */
    ChannelOverlay overlay;
    int[] padPane;   // padding original del recuadro (se guarda la primera vez)

    /**
     * Builds the screen in order: validate kind, switch to the preview layout for live on TV,
     * build cats, pick grid or list, then choose the initial category from the intent or saved
     * state and restore focus.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        kind = getIntent().getStringExtra("kind");
        // Finishing before any view is set means every later method relies on kind being a key of
        // Data.rows.
        if (kind == null || !Data.rows.containsKey(kind)) { finish(); return; }
        Nav.lockPhone(this);
        setContentView(R.layout.activity_browse);

        backdrop = findViewById(R.id.backdrop);
        iTitle = findViewById(R.id.i_title);
        iMeta = findViewById(R.id.i_meta);
        iPlot = findViewById(R.id.i_plot);
        catTitle = findViewById(R.id.cat_title);
        catList = findViewById(R.id.cats);
        itemList = findViewById(R.id.items);

        // Recuadro de video en vivo: en teles o si el recurso "preview" lo habilita.
        previewMode = "live".equals(kind) && (getResources().getBoolean(R.bool.preview) || esTele());
        // Con VLC, el recuadro solo se usa si "vlc_rec" lo habilita
        if (previewMode && Prefs.vlc(this) && Prefs.pari(this, "vlc_rec", 0, 0, 1) == 0)
            previewMode = false;
        // pv and the pv* views are only looked up in this branch, so they stay null when
        // previewMode is false.
        if (previewMode) {
            previewPane = findViewById(R.id.preview_pane);
            pv = findViewById(R.id.pv);
            pvLoad = findViewById(R.id.pv_load);
            pvMsg = findViewById(R.id.pv_msg);
            pvTitle = findViewById(R.id.pv_title);
            pvMeta = findViewById(R.id.pv_meta);
            pvEpg = findViewById(R.id.pv_epg);
            previewPane.setVisibility(android.view.View.VISIBLE);
            // — Video arriba y grande, categorías angostas + lista de canales ocupando el resto.
            findViewById(R.id.info).setVisibility(android.view.View.GONE);
            android.view.View cp = findViewById(R.id.cats_panel);
            android.view.ViewGroup.LayoutParams lp = cp.getLayoutParams();
            lp.width = getResources().getDimensionPixelSize(R.dimen.cats_w_live);
            cp.setLayoutParams(lp);
            // 16 dp of top padding converted to pixels with the display density, e.g. 32 px at
            // density 2.
            catTitle.setPadding(catTitle.getPaddingLeft(),
                    (int) (16 * getResources().getDisplayMetrics().density),
                    0, catTitle.getPaddingBottom());
        }

        ((TextView) findViewById(R.id.kind_title))
                .setText("live".equals(kind) ? "TV en vivo" : "movie".equals(kind) ? "Películas" : "Series");

        // Categorías = "Buscar" + favoritos (si hay) + categoría especial (si hay) + categorías del proveedor
        Data.Row favs = MainActivity.favRow(this, kind);
        // Favourites go first, then the special row, then provider rows; once the search row is
        // inserted at 0, toggleFav expects favourites at index 1.
        if (favs != null) cats.add(favs);
        Data.Row special = MainActivity.specialRow(this, kind);
        if (special != null) cats.add(special);
        // favSet is filled before any adapter binds, so the stars are right on first draw.
        favSet.addAll(Prefs.favs(this, kind));
        // Modo chico: las categorías de más de 600 se parten en bloques de 500
        if (Prefs.chico(this) && !"live".equals(kind)) {
            for (Data.Row c : Data.rows.get(kind)) {
                int n = c.items.size();
                if (n <= 600) { cats.add(c); continue; }
                // E.g. 1234 items become a block of 500 under the plain title, then "title ·
                // 501-1000" and "title · 1001-1234"; each block gets its own list built from the
                // slice and keeps the source row's locked flag. A category of 601 is split into
                // 500 and "501-601".
                for (int i = 0; i < n; i += 500) {
                    int hi = Math.min(n, i + 500);
                    cats.add(new Data.Row(
                            i == 0 ? c.title : c.title + " · " + (i + 1) + "-" + hi,
                            new java.util.ArrayList<>(c.items.subList(i, hi)), c.locked));
                }
            }
        } else cats.addAll(Data.rows.get(kind));
        // The search row starts empty and is inserted last at index 0, so every other row moves
        // down by one.
        buscarRow = new Data.Row("🔍 Buscar", new ArrayList<>());
        cats.add(0, buscarRow);

        catList.setLayoutManager(new LinearLayoutManager(this));
        if (!"live".equals(kind)) {
            android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
            float dp = dm.widthPixels / dm.density;
            // Width in dp picks the grid columns, e.g. 1920 px at density 2 is 960 dp, giving 5
            // columns; 600–899 dp gives 4, anything narrower 3.
            cols = dp >= 900 ? 5 : dp >= 600 ? 4 : 3;
            itemList.setLayoutManager(new GridLayoutManager(this, cols));
            findViewById(R.id.info).setVisibility(android.view.View.GONE);
            // Sin padding arriba los títulos quedan pegados al borde de la pantalla
            catTitle.setPadding(catTitle.getPaddingLeft(),
                    Math.round(16 * dm.density),
                    0, catTitle.getPaddingBottom());
        } else {
            itemList.setLayoutManager(new LinearLayoutManager(this));
        }
        catList.setItemAnimator(null);   // la lista no anima cada cambio (más fluido en tele)
        itemList.setItemAnimator(null);  // lo mismo la de canales/películas
        catList.setAdapter(new CatAdapter());

        // The intent's row index is shifted by one to skip the search row and clamped to the list,
        // e.g. row 0 opens index 1; a matching title, when given, wins over the index.
        int initial = Math.max(0, Math.min(cats.size() - 1, getIntent().getIntExtra("row", 0) + 1));
        String wantTitle = getIntent().getStringExtra("title");
        if (wantTitle != null && !wantTitle.isEmpty()) {
            for (int k = 0; k < cats.size(); k++)
                if (wantTitle.equals(cats.get(k).title)) { initial = k; break; }
        }
        String volver = null;
        // A fresh start clears Nav.lastPlayed so onStart does not select a channel left from
        // before this screen existed.
        if (b == null) { Nav.lastPlayed = null; }
        if (b != null) {
            int selSalv = b.getInt("sel", -1);
            // A saved category is restored only if it is in range and not locked, since adultOk is
            // not saved and the PIN would be needed again.
            if (selSalv >= 0 && selSalv < cats.size() && !cats.get(selSalv).locked) initial = selSalv;
            volver = b.getString("pid");
            resumePreview = b.getBoolean("rp", false);
        }
        // A locked initial category falls back to index 1, or 0 when the list has a single row.
        if (!cats.isEmpty() && cats.get(initial).locked) initial = cats.size() > 1 ? 1 : 0;
        showCat(initial);
        catList.scrollToPosition(initial);

        // Se restaura el canal seleccionado si la activity se recrea
        if (volver != null && !volver.isEmpty() && initial < cats.size()
                && selectInList(volver)) return;
        // Reached when no saved channel was restored; post defers the lookup because the category
        // holders are not laid out yet.
        int ini = initial;
        catList.post(() -> {
            RecyclerView.ViewHolder vh = catList.findViewHolderForAdapterPosition(ini);
            if (vh != null) vh.itemView.requestFocus();
        });
    }

    /**
     * Saves the category, the playing channel id (empty when none) and whether the preview should
     * restart; "rp" is also true while a player exists, so a recreated screen resumes it.
     */
    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt("sel", sel);
        out.putString("pid", playing != null ? playing.id : "");
        out.putBoolean("rp", resumePreview || pp != null);
    }

    /** Marca el canal con ese id en la categoría actual y le da el foco. */
    boolean selectInList(String id) {
        // Only searches the shown category; returns false if the id is not in it, leaving playing
        // untouched.
        if (sel < 0 || sel >= cats.size()) return false;
        List<Item> lst = cats.get(sel).items;
        for (int i = 0; i < lst.size(); i++) {
            if (lst.get(i).id.equals(id)) {
                final int p = i;
                // Also makes it the playing channel and queue, so zapping continues from this
                // position.
                playing = lst.get(i);
                playingList = lst;
                playingPos = p;
                // Scrolls to two rows above the target so it is not stuck at the top edge, then
                // focuses it after layout.
                itemList.scrollToPosition(Math.max(0, p - 2));
                itemList.post(() -> {
                    RecyclerView.ViewHolder vh = itemList.findViewHolderForAdapterPosition(p);
                    if (vh != null) vh.itemView.requestFocus();
                });
                return true;
            }
        }
        return false;
    }

    /**
     * No-op for the current index or out of range; callers force a reload by setting sel to -1
     * first.
     */
    void showCat(int idx) {
        if (idx == sel || idx < 0 || idx >= cats.size()) return;
        int was = sel; sel = idx;
        RecyclerView.Adapter<?> ca = catList.getAdapter();
        if (ca != null) {
            // Rebinds only the old and new rows so the selected highlight moves without redrawing
            // the whole list.
            if (was >= 0) ca.notifyItemChanged(was);
            ca.notifyItemChanged(idx);
        }
        Data.Row row = cats.get(idx);
        // A locked row without the PIN shows an empty list and a prompt; the PIN itself is asked
        // for in the category click handler.
        if (row.locked && !adultOk) {
            catTitle.setText(row.title + "  ·  OK para ingresar el PIN");
            setItems(new ArrayList<>());
            return;
        }
        catTitle.setText(row.title + "  ·  " + row.items.size());
        // Records the opened folder and its size under "ultima" in Prefs.
        Prefs.put(this, "ultima", "Carpeta " + row.title + " (" + row.items.size() + ")");
        setItems(row.items);
        itemList.scrollToPosition(0);
        // The first item's details show at once instead of waiting for a focus change.
        if (!row.items.isEmpty()) info(row.items.get(0));
    }

    /**
     * Reuses the existing LineAdapter by swapping its list, so one adapter serves the whole
     * activity; the first call creates it and enlarges the recycled pool for view type 0, the only
     * type the adapter uses.
     */
    void setItems(List<Item> lst) {
        RecyclerView.Adapter<?> a = itemList.getAdapter();
        if (a instanceof LineAdapter) { ((LineAdapter) a).items = lst; a.notifyDataSetChanged(); return; }
        // Más vistas recicladas en reserva para las filas
        itemList.getRecycledViewPool().setMaxRecycledViews(0, 24);
        itemList.setAdapter(new LineAdapter(lst));
    }

    /**
     * Fills the details area or preview captions for the focused item; the async loaders'
     * callbacks check infoItem, so a late answer for an item that lost focus is ignored.
     */
    void info(Item it) {
        infoItem = it;
        // In the poster grid the info panel is hidden, so only a series backdrop is updated.
        if (cols > 1 && !"live".equals(it.kind)) {
            if ("series".equals(it.kind)) setBackdrop(it.backdrop);
            return;
        }
        iTitle.setText("episode".equals(it.kind) && !it.sname.isEmpty() ? it.sname : it.name);
        switch (it.kind) {
            case "episode":
                iMeta.setText("T" + it.season + " E" + it.episode
                        + (it.pos > 0 ? "  ·  Continuar desde " + PlayerActivity.fmt(it.pos) : ""));
                iPlot.setText(it.name);
                setBackdrop("");
                break;
            case "series":
                iMeta.setText(MainActivity.join(it.year, MainActivity.stars(it.rating), it.genre));
                iPlot.setText(it.plot);
                setBackdrop(it.backdrop);
                break;
            case "live":
                if (previewMode) {
                    pvTitle.setText(it.name);
                    // The hint offers full screen when the focused channel is the one already
                    // playing, which matches what open does on the next OK.
                    pvMeta.setText(MainActivity.join(it.num > 0 ? "Canal " + it.num : "", it.catName,
                            (playing != null && playing.id.equals(it.id))
                                    ? "OK: pantalla completa" : "OK: ver acá", "▶: guía"));
                    pvEpg.setText("");
                    Data.shortEpg(this, it.id, s -> { if (infoItem == it) pvEpg.setText(s); });
                    // Restarts the 60 s EPG refresh for this channel.
                    epgTickLater();
                } else {
                    iMeta.setText(MainActivity.join(it.num > 0 ? "Canal " + it.num : "", it.catName));
                    iPlot.setText("");
                    setBackdrop("");
                    Data.shortEpg(this, it.id, s -> { if (infoItem == it) iPlot.setText(s); });
                    epgTickLater();
                }
                break;
            default:
                iMeta.setText(MainActivity.join(it.year, MainActivity.stars(it.rating)));
                iPlot.setText("");
                Data.vodInfo(this, it.id, obj -> {
                    if (infoItem != it || obj == null) return;
                    // Fields missing from the item are filled from the VOD info, e.g. an empty
                    // year is taken from "releasedate"; the plot falls back to "description" and
                    // the backdrop to "cover_big".
                    String year = it.year.isEmpty() ? Item.year(Item.s(obj, "releasedate")) : it.year;
                    String rating = it.rating.isEmpty() ? Item.s(obj, "rating") : it.rating;
                    iMeta.setText(MainActivity.join(year, MainActivity.duration(obj),
                            MainActivity.stars(rating), Item.s(obj, "genre")));
                    String plot = Item.s(obj, "plot");
                    iPlot.setText(plot.isEmpty() ? Item.s(obj, "description") : plot);
                    String bd = Item.first(obj.opt("backdrop_path"));
                    setBackdrop(bd.isEmpty() ? Item.s(obj, "cover_big") : bd);
                });
                break;
        }
    }

    /**
     * Refreshes the EPG summary for the shown live item and reschedules itself every 60 s; it
     * stops once the shown item is not live or the activity is finishing. The target view is
     * picked each time it runs.
     */
    final Runnable epgTick = () -> {        // refresco periódico del resumen de guía
        Item ii = infoItem;
        if (ii != null && "live".equals(ii.kind) && !isFinishing()) {
            TextView dest = previewMode ? pvEpg : iPlot;
            Data.shortEpg(this, ii.id, s -> { if (infoItem == ii) dest.setText(s); });
            epgTickLater();
        }
    };
    /**
     * Posted by onStart after a short delay to restart the preview on the last channel.
     */
    final Runnable resumePv = () -> {       // al volver de una activity de adelante
        if (playing != null && !isFinishing()) { load(playing); }
    };

    /**
     * Removing first keeps at most one pending refresh however often this is called.
     */
    void epgTickLater() {
        h.removeCallbacks(epgTick);
        h.postDelayed(epgTick, 60_000);
    }

    /**
     * Pending delayed backdrop load for light mode; replaced and cancelled on each new URL.
     */
    Runnable bdLater = () -> {};

    /**
     * Null counts as empty, and the same URL as last time does nothing; an empty URL, or preview
     * mode, clears the image.
     */
    void setBackdrop(String url) {
        if (App.dead(this)) return;          // la callback puede llegar con la activity recién muerta
        if (url == null) url = "";
        if (App.dead(this) || url.equals(backdropUrl)) return;
        backdropUrl = url;
        if (url.isEmpty() || previewMode) { Glide.with(this).clear(backdrop); backdrop.setImageDrawable(null); return; }
        // In light mode the image loads after 700 ms at 960x540 without animation, and only if the
        // URL is still current, so moving quickly through items triggers a single load.
        if (Prefs.liviano(this)) {
            // Modo liviano: la foto se carga tras una pausa, si el ítem sigue elegido
            h.removeCallbacks(bdLater);
            final String u = url;
            bdLater = () -> {
                if (App.dead(this) || !u.equals(backdropUrl)) return;
                Glide.with(this).load(u).format(DecodeFormat.PREFER_RGB_565)
                        .override(960, 540).dontAnimate().into(backdrop);
            };
            h.postDelayed(bdLater, 700);
            return;
        }
        // Normal mode loads with a 400 ms cross-fade; both modes prefer RGB_565 decoding, which
        // takes half the memory of ARGB_8888.
        Glide.with(this).load(url).format(DecodeFormat.PREFER_RGB_565)
                .transition(DrawableTransitionOptions.withCrossFade(400)).into(backdrop);
    }

    /**
     * Dispatches by kind: live channels go to the preview (or to PlayerActivity without preview),
     * episodes play alone, and other items either resume in the player or open DetailActivity.
     */
    void open(Item it, List<Item> list, int pos) {
        switch (it.kind) {
            case "live":
                if (previewMode) {
                    // Con VLC: el canal ya elegido abre el player; otro canal va al recuadro.
                    if (Prefs.vlc(this)) {
                        if (playing != null && playing.id.equals(it.id) && pvMp != null) full();
                        else preview(it, list, pos);
                        break;
                    }
                    // A second OK on the channel already playing goes full screen, in place or in
                    // PlayerActivity depending on Prefs.fullLugar; any other channel is loaded in
                    // the preview.
                    if (playing != null && playing.id.equals(it.id) && pp != null) {
                        if (Prefs.fullLugar(this)) entrarFull();   // full acá, con el canal encima
                        else full();
                    } else preview(it, list, pos);
                    break;
                }
                // Without a preview the whole list becomes the player queue and pos its starting
                // index.
                Nav.queue = list;
                startActivity(new Intent(this, PlayerActivity.class).putExtra("i", pos));
                break;
            case "episode":
                List<Item> one = new ArrayList<>();
                one.add(it);
                Nav.queue = one;
                startActivity(new Intent(this, PlayerActivity.class).putExtra("i", 0));
                break;
            default:
                // Items marked seguir with a saved position skip the detail screen and play
                // directly as a one-item queue.
                if (it.seguir && it.pos > 0) {
                    List<Item> cola = new ArrayList<>(); cola.add(it);
                    Nav.queue = cola;
                    startActivity(new Intent(this, PlayerActivity.class).putExtra("i", 0));
                } else {
                    // Ficha completa, salvo al seguir viendo
                    Nav.item = it;
                    startActivity(new Intent(this, DetailActivity.class));
                }
        }
    }

    // === Recuadro de video en vivo ===

    boolean esTele() {
        // True if any of three signals says TV: the current UI mode or either leanback system
        // feature.
        android.app.UiModeManager um = (android.app.UiModeManager) getSystemService(UI_MODE_SERVICE);
        return (um != null && um.getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION)
                || getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK)
                || getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK_ONLY);
    }

    /**
     * Creates the preview ExoPlayer (load calls this when pp is null) and attaches the single
     * listener, pvL, that drives the spinner, message, stall timer and retry logic.
     */
    void buildPreview() {
        pvTs = new DefaultTrackSelector(this);
        // Español por defecto, si la transmisión lo trae (no molesta si no).
        pvTs.setParameters(pvTs.buildUponParameters()
                .setPreferredAudioLanguages("es", "spa", "es-419"));
        // Decoder fallback lets playback try the next decoder when one fails to start; extension
        // renderers are enabled and the codec list comes from PlayerActivity.selector.
        DefaultRenderersFactory rf = new DefaultRenderersFactory(this)
                .setEnableDecoderFallback(true)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
                .setMediaCodecSelector(PlayerActivity.selector(this));
        // The maximum is raised to at least the minimum and both start thresholds lowered to at
        // most it, because DefaultLoadControl.Builder rejects a maximum below the minimum or a
        // start threshold above it; if c_min reads 2000 and c_ini 5000, playback starts after 2000
        // ms.
        int cMin = Prefs.pari(this, "c_min", 12_000, 2_000, 60_000);
        DefaultLoadControl lc = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(cMin, Math.max(cMin, Prefs.pari(this, "c_max", 15_000, 3_000, 120_000)),
                        Math.min(cMin, Prefs.pari(this, "c_ini", 500, 100, 10_000)),
                        Math.min(cMin, Prefs.pari(this, "c_rebuf", 2_500, 200, 20_000)))
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();
        // HTTP timeouts of 8 s to connect and 30 s to read; redirects between http and https are
        // followed.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent(Api.UA)
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(8000).setReadTimeoutMs(30000);
        DefaultExtractorsFactory exf = new DefaultExtractorsFactory()
                .setTsExtractorFlags(PlayerActivity.tsFlags(this));
        // Fallback live speed bounds of 1 keep the player's own live speed control at 1x for
        // streams that set no range, leaving speed changes to pvColchon.
        pp = new ExoPlayer.Builder(this, rf)
                .setLivePlaybackSpeedControl(
                        new DefaultLivePlaybackSpeedControl.Builder()
                                .setFallbackMinPlaybackSpeed(1f)
                                .setFallbackMaxPlaybackSpeed(1f).build())
                .setTrackSelector(pvTs)
                .setLoadControl(lc)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(
                        new DefaultDataSource.Factory(this, http), exf))
                .build();
        // Any exception from setting the wake mode is ignored and playback continues without it.
        try { pp.setWakeMode(C.WAKE_MODE_NETWORK); } catch (Exception ignored) {}
        pp.addListener(pvL = new Player.Listener() {
            public void onPlaybackStateChanged(int state) {
                pvLoad.setVisibility(state == Player.STATE_BUFFERING ? android.view.View.VISIBLE : android.view.View.GONE);
                // The stall timer is cleared on every state change and re-armed only when entering
                // BUFFERING.
                h.removeCallbacks(pvStall);
                // READY resets the consecutive error count, so the backoff restarts from the
                // shortest wait after any success.
                if (state == Player.STATE_READY) { pvMsg.setVisibility(android.view.View.GONE); pvRetried = false; pvErrN = 0; }
                else if (state == Player.STATE_BUFFERING)
                    h.postDelayed(pvStall, Prefs.pari(BrowseActivity.this, "reabrir", 20_000, 3_000, 120_000));
                else if (state == Player.STATE_ENDED && playing != null) {
                    // A live stream reaching ENDED is counted as a reopen before the reload.
                    reabre("el servidor cortó la conexión");
                    load(playing);      // un canal en directo no "termina": se reabre
                }
            }
            // Time to first frame is measured from pvDesde, set in load; only the first frame
            // after each load counts, because load resets pvArranque to 0.
            public void onRenderedFirstFrame() {
                if (pvArranque == 0 && pvDesde > 0)
                    pvArranque = SystemClock.elapsedRealtime() - pvDesde;
            }
            public void onPlayerError(PlaybackException error) {
                // A timeout that PlayerActivity.releaseTimeout reports as handled ends processing
                // here.
                if (error.errorCode == PlaybackException.ERROR_CODE_TIMEOUT && PlayerActivity.releaseTimeout(error)) return;
                // Falling behind the live window is handled by jumping to the live edge and
                // preparing again, without counting a reopen or a retry.
                if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW && pp != null) {
                    pp.seekToDefaultPosition(); pp.prepare(); return;
                }
                // Reintentos con espera creciente; al agotarlos, aviso y reintento más tarde.
                int code = error.getCause() instanceof androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException
                        ? ((androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException) error.getCause()).responseCode : 0;
                // rootEr walks the cause chain to the innermost exception, stopping on a
                // self-cause; its message, or its class name when there is none, cut to 45
                // characters, goes into the text.
                Throwable rootEr = error;
                while (rootEr.getCause() != null && rootEr.getCause() != rootEr) rootEr = rootEr.getCause();
                // tipo is the error code name without its prefix plus the HTTP status when
                // present, e.g. ERROR_CODE_IO_BAD_HTTP_STATUS with 404 becomes "IO_BAD_HTTP_STATUS
                // http404".
                String tipo = error.getErrorCodeName().replace("ERROR_CODE_", "")
                        + (code > 0 ? " http" + code : "");
                String msg = rootEr.getMessage() == null ? rootEr.getClass().getSimpleName() : rootEr.getMessage();
                if (msg.length() > 45) msg = msg.substring(0, 45);
                // Reporte: qué error y sobre qué canal
                String cnReq = playing == null ? "" : Data.isAdult(playing) ? "contenido para adultos" : playing.name;
                String av = "ERROR recuadro " + tipo + " " + msg
                        + (pvFirstErr.isEmpty() || pvFirstErr.equals(tipo) ? ""
                        : " | antes: " + pvFirstErr)
                        + " | TV: " + cnReq;
                if (pvFirstErr.isEmpty()) pvFirstErr = tipo;
                reabre("error " + tipo);
                Device.hb(BrowseActivity.this, av.length() > 160 ? av.substring(0, 160) : av);
                // PARSING: se registra qué devolvió la dirección
                if (tipo.startsWith("PARSING") && !pvUrl.isEmpty() && !"ERR".equals(pvUrl)) {
                    String u = pvUrl;
                    Api.EX.execute(() -> {
                        String got = PlayerActivity.peek(u);
                        Api.UI.post(() -> {
                            String av2 = "RECUADRO recibió: " + got + " | TV: " + cnReq;
                            if (!isFinishing()) Device.hb(BrowseActivity.this,
                                    av2.length() > 160 ? av2.substring(0, 160) : av2);
                        });
                    });
                }
                // HTTP 403 shows the screen-limit message and stops all retries.
                if (code == 403) { pvError("Se alcanzó el límite de pantallas de la cuenta."); return; }
                if (playing == null) return;
                // The first four failures in a row reload after doubling waits, each carrying the
                // current pgen so a channel change cancels it; the fifth resets the count, shows
                // the message and schedules the slower pvReintento.
                if (pvErrN < 4) {
                    int wait = 1000 << pvErrN;   // 1 s, 2 s, 4 s, 8 s
                    pvErrN++;
                    int gen = pgen;
                    h.postDelayed(() -> { if (gen == pgen && playing != null && !isFinishing()) load(playing); }, wait);
                } else {
                    pvErrN = 0;
                    pvError("Este canal no está disponible en este momento. Reintentando…");
                    pvReintentoGen = pgen;
                    h.removeCallbacks(pvReintento);
                    h.postDelayed(pvReintento,
                            Prefs.pari(BrowseActivity.this, "reintento", 10_000, 3_000, 120_000));
                }
            }
        });
        pv.setPlayer(pp);
    }

    long pvDesde, pvArranque;
    volatile String pvUrl = "";     // última URL resuelta (para el panel de datos y los reportes)
    long pvUrlMs;               // lo que tardó en obtenerse la dirección (para el desglose)

    /**
     * Starts a new channel in the preview: resets per-channel counters and error state, records
     * when it was chosen, shows its info and loads it.
     */
    void preview(Item it, List<Item> list, int pos) {
        pvReab = 0;
        pvReabPor = "";
        pvElegido = SystemClock.elapsedRealtime();
        playing = it;
        playingList = list;
        playingPos = pos;
        pvHls = Prefs.liveHls(this);
        pvRetried = false;
        pvErrN = 0;
        pvFirstErr = "";
        info(it);
        load(it);
    }

    /**
     * Order: record the title, branch to VLC, build the player if needed, bump pgen, reset timing,
     * arm the buffer loop at 3 s and the frame watch at 10 s, stop the old stream, then resolve
     * the URL and hand it to the player.
     */
    void load(Item it) {
        Prefs.put(this, "viendo", (Prefs.vlc(this) ? "Recuadro VLC " : "Recuadro Exo ")
                + it.name);
        if (Prefs.vlc(this)) { vlcPreview(it); return; }
        if (pp == null) buildPreview();
        // gen identifies this load; the async steps below compare it with pgen at each stage.
        final int gen = ++pgen;
        pvDesde = SystemClock.elapsedRealtime();
        pvArranque = 0;
        pvUrlMs = 0;
        pp.setPlaybackSpeed(1f);                    // arranca en 1x
        h.removeCallbacks(pvColchon);
        h.postDelayed(pvColchon, 3_000);            // primera mirada al colchón, a los 3 s
        h.removeCallbacks(pvWatch);
        pvWatchGen = gen;
        h.postDelayed(pvWatch, 10_000);             // ¿salen imágenes a los 10 s?
        pp.stop();                          // libera el decoder antes de cambiar de canal
        pvMsg.setVisibility(android.view.View.GONE);
        pvLoad.setVisibility(android.view.View.VISIBLE);
        android.content.Context app = getApplicationContext();
        // The container follows pvHls, HLS playlist or raw transport stream; for HLS the MIME type
        // is also set below, so the HLS source is used whatever the URL looks like.
        String ext = pvHls ? "m3u8" : "ts";
        Api.EX.execute(() -> {
            // Checked before and after the blocking resolve call so a newer load skips both the
            // network work and its result.
            if (gen != pgen) return;
            Auth.ensure(app);
            String u = PlayerActivity.resolve(Prefs.stream(app, "live", it.id, ext));
            if (gen != pgen) return;
            if ("ERR".equals(u)) {          // un reintento tras 1 s
                try { Thread.sleep(1000); } catch (InterruptedException ignored) {}
                u = PlayerActivity.resolve(Prefs.stream(app, "live", it.id, ext));
            }
            // If both attempts fail and Prefs allows it, Prefs.failover is called and the URL
            // resolved once more after Auth.ensure.
            if ("ERR".equals(u) && Prefs.canFailover(app)) {   // servidor alternativo
                Prefs.failover(app);
                Auth.ensure(app);
                u = PlayerActivity.resolve(Prefs.stream(app, "live", it.id, ext));
            }
            String url = u;
            // pvUrl keeps the last result, "ERR" included, for the data panel and the parse-error
            // check.
            pvUrl = url;
            // urlMs is measured from pvDesde, so it covers auth, resolution and any retry wait.
            long urlMs = SystemClock.elapsedRealtime() - pvDesde;
            Api.UI.post(() -> {
                // The player may have been released or handed off meanwhile; a null pp or a
                // changed pgen ends here.
                if (gen != pgen || pp == null || isFinishing()) return;
                pvUrlMs = urlMs;
                // "ERR" and "401" are the failure results of resolve; they show a message and do
                // not retry.
                if ("ERR".equals(url) || "401".equals(url)) { pvError("No se pudo conectar con el servidor."); return; }
                MediaItem.Builder mb = new MediaItem.Builder().setUri(android.net.Uri.parse(url));
                if (pvHls) mb.setMimeType("application/x-mpegURL");
                pp.setMediaItem(mb.build());
                pp.prepare();
                pp.setPlayWhenReady(true);
            });
        });
    }

    /**
     * Hides the spinner and shows msg followed by the settings hint; it neither stops the player
     * nor cancels retries.
     */
    void pvError(String msg) {
        pvLoad.setVisibility(android.view.View.GONE);
        pvMsg.setText(msg + AYUDA);
        pvMsg.setVisibility(android.view.View.VISIBLE);
    }

    /** Abre pantalla completa en el lugar, con las teclas y el overlay del recuadro (versión televisor). */
    void entrarFull() {
        // Without a running Exo player or a channel it falls back to PlayerActivity.
        if (pp == null || playing == null) { full(); return; }
        enFull = true;
        ponerFull(true);
        Nav.lastPlayed = playing;
        // LiveKeys is created once and reads the queue and position through the host callbacks, so
        // it always sees the current playingList and playingPos.
        if (keys == null) keys = new LiveKeys(new LiveKeys.Host() {
            public List<Item> queue() { return playingList; }
            public int current() { return playingPos; }
            public void jump(List<Item> q, int pos) { saltar(q, pos); }
            public void osd(String txt) { osdFull(txt); }
        });
        keys.playing(playing);
        // Shows the channel OSD right away on entering.
        osdFull(null);
    }

    /** Sale del pantalla completa y deja el recuadro como estaba. */
    void salirFull() {
        // Order: clear the flag so dispatchKeyEvent returns to normal handling, hide the OSD,
        // overlay and any number entry, restore the layout, then refocus the playing channel in
        // the list.
        enFull = false;
        h.removeCallbacks(fullOsdHide);
        if (fullOsd != null) fullOsd.setVisibility(android.view.View.GONE);
        if (overlay != null) overlay.hide();
        if (keys != null) keys.cancel();
        ponerFull(false);
        // If the playing channel is not in the shown category, selectInList returns false and
        // focus stays where it was.
        if (playing != null) selectInList(playing.id);
    }

    /** grande=true: video ocupa todo; false: vuelve al recuadro con la lista a la izquierda. */
    void ponerFull(boolean grande) {
        // Everything except the preview pane is hidden in full screen.
        int vista = grande ? android.view.View.GONE : android.view.View.VISIBLE;
        findViewById(R.id.cats_panel).setVisibility(vista);
        catTitle.setVisibility(vista);
        itemList.setVisibility(vista);
        pvTitle.setVisibility(vista);
        pvMeta.setVisibility(vista);
        pvEpg.setVisibility(vista);
        // The original padding is captured on the first call, while the pane still has its layout
        // padding, so leaving full screen can restore it.
        if (padPane == null)
            padPane = new int[]{previewPane.getPaddingLeft(), previewPane.getPaddingTop(),
                    previewPane.getPaddingRight(), previewPane.getPaddingBottom()};
        previewPane.setPadding(grande ? 0 : padPane[0], grande ? 0 : padPane[1],
                grande ? 0 : padPane[2], grande ? 0 : padPane[3]);
        android.view.ViewGroup.LayoutParams pl = previewPane.getLayoutParams();
        pl.width = grande ? android.view.ViewGroup.LayoutParams.MATCH_PARENT
                : getResources().getDimensionPixelSize(R.dimen.preview_w);
        previewPane.setLayoutParams(pl);
        // The player view's parent frame takes the height; the OSD and the data panel are also
        // added to this frame.
        android.view.View marco = (android.view.View) pv.getParent();
        android.view.ViewGroup.LayoutParams ml = marco.getLayoutParams();
        ml.height = grande ? android.view.ViewGroup.LayoutParams.MATCH_PARENT
                : getResources().getDimensionPixelSize(R.dimen.preview_h);
        marco.setLayoutParams(ml);
        pv.setKeepScreenOn(grande);     // en pantalla completa la pantalla no se apaga
        if (grande) pv.requestFocus();
    }

    // === Teclas del modo full ===
    LiveKeys keys;

    /**
     * Switches channel from full-screen keys, overlay or guide; ignores invalid positions and
     * non-live items, and resets per-channel state like preview does but defers the load.
     */
    void saltar(List<Item> q, int pos) {
        if (q == null || pos < 0 || pos >= q.size() || !"live".equals(q.get(pos).kind)) return;
        pvReab = 0; pvReabPor = "";     // cada canal cuenta su propia historia
        pvElegido = SystemClock.elapsedRealtime();
        playing = q.get(pos); playingList = q; playingPos = pos;
        pvRetried = false;
        pvErrN = 0;
        pvFirstErr = "";
        info(q.get(pos));
        // El canal se carga tras una pausa corta, por si se sigue zapeando
        zapItem = playing;
        h.removeCallbacks(zapGo);
        h.postDelayed(zapGo, 350);
        Nav.lastPlayed = playing;
        if (keys != null) keys.playing(playing);
        osdFull(null);
    }

    /** Pantalla completa: canal anterior o siguiente, con vuelta al principio. */
    void zapFull(int dir) {
        // An empty or missing queue does nothing.
        if (playingList == null || playingList.isEmpty()) return;
        int n = playingList.size();
        // The double modulo keeps the index in range for negative steps, e.g. 10 channels at
        // position 0 with dir -1: ((-1 % 10) + 10) % 10 = 9, the last channel.
        saltar(playingList, (((playingPos + dir) % n) + n) % n);
    }

    /** "72  Nombre del canal" con el EPG actual, sobre el video en full. */
    void osdFull(String txt) {
        // The OSD view is created once and added at the bottom of the player's frame.
        if (fullOsd == null) {
            fullOsd = new TextView(this);
            fullOsd.setBackgroundColor(0xCC000000);
            fullOsd.setTextColor(0xFFFFFFFF);
            fullOsd.setTextSize(18);
            int p = (int) (18 * getResources().getDisplayMetrics().density);
            fullOsd.setPadding(p * 2, p, p * 2, p);
            ((android.view.ViewGroup) pv.getParent()).addView(fullOsd,
                    new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM));
        }
        // null builds the default text: one-based queue position, name (a neutral label for adult
        // channels) and, when present, the EPG line already shown in the preview caption.
        if (txt == null) {
            if (playing == null) return;
            CharSequence epg = pvEpg.getText();
            String nom = Data.isAdult(playing) ? "Contenido para adultos" : playing.name;
            txt = (playingPos + 1) + "  " + nom
                    + (epg == null || epg.length() == 0 ? "" : "\n" + epg);
        }
        fullOsd.setText(txt);
        fullOsd.setVisibility(android.view.View.VISIBLE);
        h.removeCallbacks(fullOsdHide);
        h.postDelayed(fullOsdHide, 5_000);
    }

    /** Opciones sobre el video en pantalla completa: audio, subtítulos y guía. */
    void opcionesFull() {
        // Counts audio and text tracks across all groups and passes them to Opciones.show with
        // three actions; picking the current channel again in the guide does nothing.
        if (pp == null) return;
        int audios = 0, subs = 0;
        for (Tracks.Group g : pp.getCurrentTracks().getGroups()) {
            if (g.getType() == C.TRACK_TYPE_AUDIO) audios += g.length;
            if (g.getType() == C.TRACK_TYPE_TEXT) subs += g.length;
        }
        Opciones.show(this, playing == null ? "" : playing.name, audios, subs,
                () -> pistaFull(C.TRACK_TYPE_AUDIO), () -> pistaFull(C.TRACK_TYPE_TEXT),
                () -> Guide.show(this, playingList, playingPos, (q, pos) -> {
                    if (q == playingList && pos == playingPos) return;
                    saltar(q, pos);
                }));
    }

    /** Elegir pista de audio o subtítulos sobre el video en pantalla completa. */
    void pistaFull(int tipo) {
        if (pp == null) return;
        androidx.media3.ui.DefaultTrackNameProvider np =
                new androidx.media3.ui.DefaultTrackNameProvider(getResources());
        List<String> nombres = new ArrayList<>();
        List<Tracks.Group> grupos = new ArrayList<>();
        List<Integer> idx = new ArrayList<>();
        // Solo los subtítulos se pueden desactivar
        boolean deshab = tipo == C.TRACK_TYPE_TEXT;
        // For subtitles the first choice is "off", stored as a null group and index -1 in the
        // parallel lists nombres, grupos and idx.
        if (deshab) { nombres.add("Desactivados"); grupos.add(null); idx.add(-1); }
        // Pre-selection starts at "off" when text is currently disabled; otherwise the loop sets
        // it to the selected track.
        int sel = deshab && pp.getTrackSelectionParameters().disabledTrackTypes.contains(tipo) ? 0 : -1;
        int n = 0;
        for (Tracks.Group g : pp.getCurrentTracks().getGroups()) {
            if (g.getType() != tipo) continue;
            for (int i = 0; i < g.length; i++) {
                // n counts every track of the type, supported or not, so a fallback name such as
                // "Pista 3" keeps its place in the stream's order.
                n++;
                if (!g.isTrackSupported(i, true)) continue;
                if (g.isTrackSelected(i)) sel = nombres.size();
                String nom = np.getTrackName(g.getTrackFormat(i));
                if (nom == null || nom.trim().isEmpty()) nom = "Pista " + n;
                nombres.add(nom); grupos.add(g); idx.add(i);
            }
        }
        // Subtitles with nothing selected show "off" as checked.
        if (deshab && sel < 0) sel = 0;
        // No real entries, meaning only "off" for subtitles or none for audio, ends with a toast
        // instead of a dialog.
        if (nombres.size() <= (deshab ? 1 : 0)) {
            android.widget.Toast.makeText(this, deshab ? "Este canal no tiene subtítulos"
                    : "No hay otros audios", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(deshab ? "Subtítulos" : "Audio")
                .setSingleChoiceItems(nombres.toArray(new String[0]), sel, (d, pos) -> {
                    androidx.media3.common.TrackSelectionParameters.Builder b =
                            pp.getTrackSelectionParameters().buildUpon();
                    Tracks.Group g = grupos.get(pos);
                    // The "off" entry disables the type; any other entry enables it and overrides
                    // the type with that single track.
                    if (g == null) b.setTrackTypeDisabled(tipo, true);
                    else b.setTrackTypeDisabled(tipo, false).setOverrideForType(
                            new androidx.media3.common.TrackSelectionOverride(
                                    g.getMediaTrackGroup(), idx.get(pos)));
                    pp.setTrackSelectionParameters(b.build());
                    d.dismiss();
                })
                .show();
    }

    /**
     * Outside full screen keys take the normal path except one swallowed Back release; in full
     * screen the order is overlay, system keys, releases, Back, first presses to LiveKeys, then
     * the fixed bindings, and anything left is consumed.
     */
    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        if (!enFull) {
            // Consumir también la key-UP del Atrás que cerró el modo full
            if (comerAtras && event.getKeyCode() == android.view.KeyEvent.KEYCODE_BACK) {
                // comerAtras is cleared on the release itself, so only one Back release is eaten.
                if (event.getAction() == android.view.KeyEvent.ACTION_UP) comerAtras = false;
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
        // Lista de canales abierta → le toca todo (flechas, OK, back, letras…)
        if (overlay != null && overlay.onKey(event)) return true;
        int k = event.getKeyCode();
        // Volumen, inicio y encendido: al sistema
        if (k == android.view.KeyEvent.KEYCODE_VOLUME_UP || k == android.view.KeyEvent.KEYCODE_VOLUME_DOWN
                || k == android.view.KeyEvent.KEYCODE_VOLUME_MUTE
                || k == android.view.KeyEvent.KEYCODE_HOME || k == android.view.KeyEvent.KEYCODE_POWER)
            return super.dispatchKeyEvent(event);
        // Only presses reach the bindings below; releases and other actions are consumed so no
        // view reacts to them.
        if (event.getAction() != android.view.KeyEvent.ACTION_DOWN) return true;
        if (k == android.view.KeyEvent.KEYCODE_BACK
                || k == android.view.KeyEvent.KEYCODE_ESCAPE) {
            // Numeración en curso: primero la cancela
            if (keys != null && keys.typing()) { keys.cancel(); return true; }
            // Sale del pantalla completa y se queda en la lista
            salirFull();
            // The matching Back release arrives after enFull is false; this flag makes the first
            // branch eat it instead of letting it close the activity.
            comerAtras = true;
            return true;
        }
        // Only first presses go to LiveKeys; held keys fall through to the bindings below.
        if (event.getRepeatCount() == 0 && keys != null && keys.onKey(k)) return true;
        // Up steps back in the queue and down forward, both wrapping around through zapFull.
        if (k == android.view.KeyEvent.KEYCODE_CHANNEL_UP   || k == android.view.KeyEvent.KEYCODE_DPAD_UP)   { zapFull(-1); return true; }
        if (k == android.view.KeyEvent.KEYCODE_CHANNEL_DOWN || k == android.view.KeyEvent.KEYCODE_DPAD_DOWN) { zapFull(+1); return true; }
        if (k == android.view.KeyEvent.KEYCODE_DPAD_LEFT) {     // lista de canales encima del video
            if (overlay == null) overlay = new ChannelOverlay(this, this::saltar);
            overlay.show(playingList, playingPos);
            return true;
        }
        if (k == android.view.KeyEvent.KEYCODE_GUIDE) {     // guía = grilla de canales
            Guide.show(this, playingList, playingPos, (q, pos) -> {
                if (q == playingList && pos == playingPos) return;        // el mismo canal: nada
                saltar(q, pos);
            });
            return true;
        }
        // Right and menu open the audio, subtitle and guide options.
        if (k == android.view.KeyEvent.KEYCODE_DPAD_RIGHT
                || k == android.view.KeyEvent.KEYCODE_MENU) { opcionesFull(); return true; }
        // Holding OK sends repeats; only the eighth repeat opens the data panel, so holding longer
        // does not toggle it again.
        if ((k == android.view.KeyEvent.KEYCODE_DPAD_CENTER
                || k == android.view.KeyEvent.KEYCODE_ENTER)
                && event.getRepeatCount() > 0) {
            // OK mantenido: datos técnicos
            if (event.getRepeatCount() == 8) datosFull();
            return true;
        }
        // info o botón azul: datos técnicos
        if (k == android.view.KeyEvent.KEYCODE_INFO || k == android.view.KeyEvent.KEYCODE_PROG_BLUE) {
            datosFull();
            return true;
        }
        if (k == android.view.KeyEvent.KEYCODE_DPAD_CENTER
                || k == android.view.KeyEvent.KEYCODE_ENTER) {
            osdFull(null);              // canal encima, unos segundos
            return true;
        }
        return true;    // pantalla completa: el resto se ignora
    }

    /** Cuenta las reaperturas y guarda el motivo; a la tercera sugiere los ajustes (una sola vez). */
    void reabre(String por) {
        // ayudaVista is static, so the hint toast appears once per process, not once per channel.
        pvReab++;
        if (pvReab == 3 && !ayudaVista && !isFinishing()) {
            ayudaVista = true;
            android.widget.Toast.makeText(this,
                    "¿Problemas con este canal? Probá en Ajustes → «Si un canal se corta, se traba o queda negro»",
                    android.widget.Toast.LENGTH_LONG).show();
        }
        // Stores the reason with seconds since the channel was chosen, e.g. "error
        // IO_BAD_HTTP_STATUS (a los 42 s)"; 0 s if no choice time is recorded.
        pvReabPor = por + " (a los "
                + (pvElegido > 0 ? (SystemClock.elapsedRealtime() - pvElegido) / 1000 : 0) + " s)";
    }

    /** Muestra u oculta el panel de datos técnicos sobre el video. */
    void datosFull() {
        // The panel is created once and placed top-left in the player's frame, with margins of
        // twice its padding.
        if (datos == null) {
            datos = new TextView(this);
            datos.setBackgroundColor(0xCC000000);
            datos.setTextColor(0xFFFFFFFF);
            datos.setTextSize(15);
            datos.setTypeface(android.graphics.Typeface.MONOSPACE);
            int p = (int) (14 * getResources().getDisplayMetrics().density);
            datos.setPadding(p, p, p, p);
            android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.Gravity.TOP | android.view.Gravity.START);
            lp.setMargins(p * 2, p * 2, 0, 0);      // arriba-izquierda: no tapa el OSD del canal
            ((android.view.ViewGroup) pv.getParent()).addView(datos, lp);
        }
        // A second call hides it; datosTick stops at its next run because the view is no longer
        // visible.
        if (datos.getVisibility() == android.view.View.VISIBLE) {
            datos.setVisibility(android.view.View.GONE);
            return;
        }
        datos.setVisibility(android.view.View.VISIBLE);
        datosHasta = System.currentTimeMillis() + 15_000;
        // Removing first keeps a single refresh loop; run() draws immediately and schedules the
        // next second.
        h.removeCallbacks(datosTick);
        datosTick.run();
    }

    /** Texto del panel de datos: motor, formatos, reserva, arranque, reaperturas, conexión y estado. */
    String datosTexto() {
        // Empty when no Exo player exists, e.g. under VLC or after a handoff.
        if (pp == null) return "";
        StringBuilder s = new StringBuilder();
        s.append("Motor     ExoPlayer · ").append(pvHls ? "HLS" : "TS de fábrica")
                .append(" · app ").append(Device.version(this)).append("\n");
        Format v = pp.getVideoFormat();
        Format a = pp.getAudioFormat();
        if (v != null)
            s.append("Video     ").append(v.width).append("x").append(v.height)
                    .append("  ").append(v.sampleMimeType == null ? "" : v.sampleMimeType.replace("video/", ""))
                    .append(v.frameRate > 0 ? String.format(java.util.Locale.US, "  %.0f cps", v.frameRate) : "")
                    .append(v.bitrate > 0 ? "  " + (v.bitrate / 1000) + " kbps" : "").append("\n");
        if (a != null)
            s.append("Audio     ").append(a.sampleMimeType == null ? "" : a.sampleMimeType.replace("audio/", ""))
                    .append(a.channelCount > 0 ? "  " + a.channelCount + " canales" : "").append("\n");
        // The reserve is the buffer ahead of the playhead, shown in seconds and never negative.
        long lead = pp.getBufferedPosition() - pp.getCurrentPosition();
        s.append(String.format(java.util.Locale.US, "Reserva   %.1f s · velocidad %.2fx",
                Math.max(0, lead) / 1000f, pp.getPlaybackParameters().speed));
        s.append("\nArranque  ").append(pvArranque > 0
                ? String.format(java.util.Locale.US, "%.1f s hasta la primera imagen", pvArranque / 1000f) : "-").append("\n");
        // E.g. 3.2 s to the first image with 1.1 s spent getting the URL shows 1.1 s address plus
        // 2.1 s video.
        if (pvArranque > 0 && pvUrlMs > 0)          // de dónde salieron esos segundos
            s.append(String.format(java.util.Locale.US,
                            "  partes  dirección %.1f s + video %.1f s", pvUrlMs / 1000f, (pvArranque - pvUrlMs) / 1000f))
                    .append("\n");
        s.append("Reabrió   ").append(pvReab)
                .append(pvReab > 0 ? " · última: " + pvReabPor : "").append("\n");
        s.append("Conexión  ").append(Prefs.modeLabel(this)).append(" · ").append(servidorDe(pvUrl)).append("\n");
        androidx.media3.exoplayer.DecoderCounters dc = pp.getVideoDecoderCounters();
        if (dc != null) s.append("Imagenes  ").append(dc.renderedOutputBufferCount)
                .append(" mostradas · ").append(dc.droppedBufferCount).append(" perdidas\n");
        int st = pp.getPlaybackState();
        s.append("Estado    ").append(st == Player.STATE_READY ? (pp.isPlaying() ? "andando" : "en pausa")
                : st == Player.STATE_BUFFERING ? "cargando" : st == Player.STATE_IDLE ? "detenido" : "terminado");
        s.append("\nMemoria   ").append(Prefs.ramMB > 0 ? Prefs.ramMB + " MB" : "-");
        return s.toString();
    }

    /**
     * Opens PlayerActivity on the playing channel's queue; when the preview is READY, tunnelling
     * is off and Prefs.canPass allows it, the running player goes over through Nav.handoff instead
     * of being released, so playback continues without a restart.
     */
    void full() {
        if (playing == null) return;
        Nav.queue = playingList;
        Nav.previewWaiting = true;
        // Si el recuadro ya reproduce, le pasa el mismo reproductor al PlayerActivity:
        // antes se quitan el listener y la vista del recuadro.
        if (pp != null && pvL != null && pp.getPlaybackState() == Player.STATE_READY
                && !Prefs.tunnel(this) && Prefs.canPass(this)) {
            pgen++;     // una respuesta tardía del servidor ya no encuentra quien la escuche
            h.removeCallbacks(pvStall);
            // The listener is removed so this screen's error and stall handling ignores the player
            // while PlayerActivity owns it; pp set to null makes every pp check here treat the
            // preview as stopped.
            pp.removeListener(pvL);
            pv.setPlayer(null);
            Nav.handoff = new Nav.Handoff(pp, pvTs, playing, pvHls);
            pp = null;
        } else releasePreview();
        // resumePreview makes onStart restart the preview if the player does not come back.
        resumePreview = true;
        startActivity(new Intent(this, PlayerActivity.class).putExtra("i", playingPos));
    }

    /** Recibe de vuelta el reproductor que se pasó al PlayerActivity, sin reiniciarlo. */
    boolean takeBack() {
        // Consumes Nav.giveBack once; a returned player that cannot be reused (no preview, a
        // player already present, no listener or no item) is released rather than kept.
        Nav.Handoff devuelto = Nav.giveBack;
        Nav.giveBack = null;
        Nav.previewWaiting = false;
        if (devuelto == null || devuelto.player == null) return false;
        if (!previewMode || pp != null || pvL == null || devuelto.item == null) {
            devuelto.player.release(); return false;
        }
        pp = devuelto.player;
        pvTs = devuelto.ts;
        // Reattaches the same listener and view that full() detached.
        pp.addListener(pvL);
        try { pp.setWakeMode(C.WAKE_MODE_NETWORK); } catch (Exception ignored) {}
        pv.setPlayer(pp);
        playing = devuelto.item;
        pvHls = devuelto.hls;
        pvRetried = false;
        pvFirstErr = "";
        resumePreview = false;                      // el video ya está acá
        pvMsg.setVisibility(android.view.View.GONE);
        int st = pp.getPlaybackState();
        pvLoad.setVisibility(st == Player.STATE_BUFFERING ? android.view.View.VISIBLE
                : android.view.View.GONE);
        // The colchón loop stopped when pp was handed over; it starts again with the player.
        h.removeCallbacks(pvColchon); h.postDelayed(pvColchon, 3_000);
        // A player that came back idle or ended is reloaded; otherwise it keeps playing as it is.
        if (st == Player.STATE_IDLE || st == Player.STATE_ENDED) load(playing);
        return true;
    }

    /**
     * Releases a handed-back player still waiting in Nav.giveBack and any VLC preview.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (Nav.giveBack != null) { Nav.giveBack.player.release(); Nav.giveBack = null; }
        releaseVlcPreview();
    }

    /**
     * Stops the preview: bumps pgen so pending loads and the frame watch give up, cancels the
     * stall, retry and buffer-loop timers, then releases the Exo player and the VLC one.
     */
    void releasePreview() {
        pgen++;
        h.removeCallbacks(pvStall);
        h.removeCallbacks(pvReintento);
        h.removeCallbacks(pvColchon);
        if (pp != null) { pp.release(); pp = null; }
        if (pv != null) pv.setPlayer(null);
        releaseVlcPreview();
    }

    // --- Recuadro con VLC ---

    void vlcPreview(Item it) {
        // VLC counterpart of load: same generation checks and one retry after 1 s, but no
        // failover, buffer loop or frame watch.
        final int gen = ++pgen;
        // libVLC, its player and the video layout are created once and reused for later channels;
        // the layout is added inside the player view.
        if (pvMp == null) {
            if (pvVl == null) {
                pvVl = new org.videolan.libvlc.util.VLCVideoLayout(this);
                pv.addView(pvVl, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
            ArrayList<String> opts = new ArrayList<>();
            // 1 s network cache and HTTP reconnect, passed as libVLC options.
            opts.add("--network-caching=1000");
            opts.add("--http-reconnect");
            pvVlc = new org.videolan.libvlc.LibVLC(this, opts);
            pvMp = new org.videolan.libvlc.MediaPlayer(pvVlc);
            pvMp.attachViews(pvVl, null, false, false);
            pvMp.setEventListener(ev -> {
                if (pvMp == null || isFinishing()) return;
                if (ev.type == org.videolan.libvlc.MediaPlayer.Event.Playing) {
                    pvLoad.setVisibility(android.view.View.GONE);
                    pvMsg.setVisibility(android.view.View.GONE);
                } else if (ev.type == org.videolan.libvlc.MediaPlayer.Event.Buffering) {
                    // The spinner shows while buffering is below 100%.
                    pvLoad.setVisibility(ev.getBuffering() < 100f ? android.view.View.VISIBLE : android.view.View.GONE);
                } else if (ev.type == org.videolan.libvlc.MediaPlayer.Event.EncounteredError
                        || (ev.type == org.videolan.libvlc.MediaPlayer.Event.EndReached && playing != null
                        && "live".equals(playing.kind))) {
                    // Errors, and end of stream on a live channel, both schedule pvReintento
                    // tagged with the current pgen; there is no doubling backoff on this path.
                    pvError("Este canal no está disponible en este momento. Reintentando…");
                    pvReintentoGen = pgen;
                    h.removeCallbacks(pvReintento);
                    h.postDelayed(pvReintento,
                            Prefs.pari(BrowseActivity.this, "reintento", 10_000, 3_000, 120_000));
                }
            });
        }
        pvVl.setVisibility(android.view.View.VISIBLE);
        org.videolan.libvlc.MediaPlayer mp = pvMp;
        // Stops the previous stream through VlcActivity.VLC, skipped if another load already
        // happened.
        VlcActivity.VLC.execute(() -> { try { if (gen == pgen) mp.stop(); } catch (Throwable ignored) {} });
        pvMsg.setVisibility(android.view.View.GONE);
        pvLoad.setVisibility(android.view.View.VISIBLE);
        android.content.Context app = getApplicationContext();
        String ext = Prefs.vlcHls(this) ? "m3u8" : "ts";
        Api.EX.execute(() -> {
            if (gen != pgen) return;
            Auth.ensure(app);
            String u = PlayerActivity.resolve(Prefs.stream(app, "live", it.id, ext));
            if (gen != pgen) return;
            if ("ERR".equals(u)) {                       // un reintento tras 1 s
                try { Thread.sleep(1000); } catch (InterruptedException ignored) {}
                u = PlayerActivity.resolve(Prefs.stream(app, "live", it.id, ext));
            }
            String url = u;
            Api.UI.post(() -> {
                if (gen != pgen || pvMp == null || isFinishing()) return;
                if ("ERR".equals(url) || "401".equals(url)) { pvError("No se pudo conectar con el servidor."); return; }
                org.videolan.libvlc.Media m = new org.videolan.libvlc.Media(pvVlc, android.net.Uri.parse(url));
                // Hardware decoding unless the "dec" tune is "sw"; the second argument false
                // leaves it unforced.
                m.setHWDecoderEnabled(!"sw".equals(Prefs.tune(this, "dec")), false);
                m.addOption(":network-caching=1000");
                m.addOption(":http-user-agent=" + Api.UA);
                org.videolan.libvlc.MediaPlayer m2 = pvMp;
                VlcActivity.VLC.execute(() -> {
                    try {
                        if (gen != pgen) { m.release(); return; }    // canal viejo: no se carga
                        m2.setMedia(m);
                        m2.play();
                    } catch (Throwable err) { m.release(); return; }
                    // The local media reference is released on every path: stale, failed or after
                    // play.
                    m.release();
                });
            });
        });
    }

    /**
     * Hands both VLC objects to VlcActivity.soltar and forgets them, so the next vlcPreview builds
     * new ones; the layout is kept but hidden.
     */
    void releaseVlcPreview() {
        VlcActivity.soltar(pvMp, pvVlc);
        pvMp = null; pvVlc = null;
        if (pvVl != null) pvVl.setVisibility(android.view.View.GONE);
    }

    boolean comerAtras;     // tragarse el key-UP del Atrás que cerró el modo full

    /**
     * Order: mark this kind as open, run Updater.recheck, reselect Nav.lastPlayed in the list,
     * resume the EPG refresh, then try takeBack before any delayed reload.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Data.abierta = kind;
        Updater.recheck(this);      // avisar si salió versión nueva
        Item lp = Nav.lastPlayed;
        if (lp != null && "live".equals(kind)) {
            Nav.lastPlayed = null;
            selectInList(lp.id);        // marca el último canal visto
        }
        if (infoItem != null && "live".equals(infoItem.kind)) {
            h.removeCallbacks(epgTick);
            h.post(epgTick);            // retoma el refresco del EPG
        }
        if (takeBack()) return;     // el reproductor volvió andando: no hay que arrancar nada
        // Al volver, se reanuda el recuadro tras una pausa corta para que se libere el decoder.
        if (previewMode && resumePreview && playing != null) {
            resumePreview = false;
            pvHls = Prefs.liveHls(this);
            pvRetried = false;
            h.removeCallbacks(resumePv);
            // VLC waits 900 ms, ExoPlayer 300 ms.
            h.postDelayed(resumePv, Prefs.vlc(this) ? 900 : 300);
        }
    }

    /**
     * Leaves full screen, cancels the resume and EPG timers and releases whichever preview player
     * exists; after a handoff pp is already null, so the player owned by PlayerActivity is not
     * touched.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (enFull) salirFull();        // al volver sigue en la lista
        h.removeCallbacks(resumePv);
        h.removeCallbacks(epgTick);
        if (previewMode && (pp != null || pvMp != null)) releasePreview();
        // Al volver se reanuda el recuadro
        if (previewMode && playing != null) resumePreview = true;
    }

    /**
     * Toggles the favourite in storage, refreshes favSet and keeps the favourites category in cats
     * in step; favourites sit right after the search row, at index 1, or 0 if the search row is
     * not first.
     */
    void toggleFav(Item it, int pos) {
        MainActivity.toggleFav(this, it);
        favSet.clear();
        favSet.addAll(Prefs.favs(this, kind));
        boolean fav = favSet.contains(it.id);
        int bi = cats.indexOf(buscarRow);
        int catFav = bi == 0 ? 1 : 0;
        boolean favOpen = cats.size() > catFav && MainActivity.FAV_TITLE.equals(cats.get(catFav).title);
        // Quitado desde la carpeta de favoritos abierta: se saca la fila y el foco pasa al vecino.
        boolean desFavAhi = favOpen && sel == catFav && !fav;
        RecyclerView.Adapter<?> ad = itemList.getAdapter();
        if (desFavAhi && ad instanceof LineAdapter) {
            List<Item> lst = ((LineAdapter) ad).items;
            // Removing the last favourite, or an out-of-range position, deletes the whole category
            // and shows the row that took its index.
            if (pos < 0 || pos >= lst.size() || lst.size() <= 1) {
                // Se vació: se quita la carpeta de favoritos
                cats.remove(catFav);
                RecyclerView.Adapter<?> ca = catList.getAdapter();
                if (ca != null) ca.notifyItemRemoved(catFav);
                // sel is reset so showCat does not skip the same index.
                sel = -1;
                showCat(catFav);
                itemList.post(() -> {
                    RecyclerView.ViewHolder z = itemList.findViewHolderForAdapterPosition(0);
                    if (z != null) z.itemView.requestFocus();
                });
                return;
            }
            // Focus goes to the next row, or the previous one when removing the last, e.g.
            // removing index 4 of a 5-row list focuses index 3.
            int nuevo = pos + 1 < lst.size() ? pos + 1 : pos - 1;       // el que sigue
            RecyclerView.LayoutManager lm = itemList.getLayoutManager();
            android.view.View vecino = lm == null ? null : lm.findViewByPosition(nuevo);
            if (vecino != null) vecino.requestFocus();      // foco antes de que se vaya la fila
            // The item is removed from the list the adapter already holds, then the category row
            // is replaced so its count updates.
            lst.remove(pos);
            ad.notifyItemRemoved(pos);
            cats.set(catFav, new Data.Row(MainActivity.FAV_TITLE, lst));
            RecyclerView.Adapter<?> ca = catList.getAdapter();
            if (ca != null) ca.notifyItemChanged(catFav);
            catTitle.setText(MainActivity.FAV_TITLE + "  ·  " + lst.size());
            return;
        }
        // Outside that case only the visible row's star is updated in place.
        RecyclerView.ViewHolder vh = itemList.findViewHolderForAdapterPosition(pos);
        if (vh instanceof LineAdapter.VH)
            ((LineAdapter.VH) vh).name.setText(fav ? "★ " + it.name : it.name);
        Data.Row fr = MainActivity.favRow(this, kind);
        RecyclerView.Adapter<?> ca = catList.getAdapter();
        // La carpeta de favoritos solo existe mientras haya alguno: se crea y se borra sola.
        if (favOpen && fr != null) { cats.set(catFav, fr); if (ca != null) ca.notifyItemChanged(catFav); }
        else if (favOpen) {
            cats.remove(catFav);
            if (ca != null) ca.notifyItemRemoved(catFav);
            // Removing a row before the selected one shifts sel back so the same category stays
            // selected.
            if (sel > catFav) sel--;
        } else if (fr != null) {
            cats.add(catFav, fr);
            if (ca != null) ca.notifyItemInserted(catFav);
            // Inserting favourites at or before sel moves sel forward, e.g. sel 3 becomes 4.
            if (sel >= catFav) sel++;
        }
    }

    /**
     * Asks for the search text in a dialog; both the positive button and the keyboard search
     * action call mostrarBusqueda.
     */
    void buscar() {
        final EditText ed = new EditText(this);
        ed.setSingleLine(true);
        ed.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        ed.setHint("live".equals(kind) ? "Nombre del canal"
                : "movie".equals(kind) ? "Nombre de la película" : "Nombre de la serie");
        final androidx.appcompat.app.AlertDialog dlg = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("live".equals(kind) ? "Buscar canal"
                        : "movie".equals(kind) ? "Buscar película" : "Buscar serie")
                .setView(ed)
                .setPositiveButton("Buscar", (dd, w) -> mostrarBusqueda(ed.getText().toString()))
                .setNegativeButton("Cancelar", null)
                .create();
        ed.setOnEditorActionListener((v, id, e) -> {   // la acción del teclado también busca
            mostrarBusqueda(ed.getText().toString());
            dlg.dismiss();
            return true;
        });
        dlg.show();
        ed.requestFocus();
    }

    void mostrarBusqueda(String q) {
        // The query is normalized with Data.norm; an empty result does nothing.
        String nq = Data.norm(q == null ? "" : q.trim());
        if (nq.isEmpty()) return;
        // Searches every item of this kind in Data.all, not only the shown category, skipping
        // adult items; a hit is a substring match on normalized names.
        List<Item> pool = Data.all.get(kind);
        List<Item> hits = new ArrayList<>();
        if (pool != null)
            for (Item x : pool)
                if (!Data.isAdult(x) && Data.norm(x.name).contains(nq)) hits.add(x);
        int bi = cats.indexOf(buscarRow);
        if (bi < 0) return;
        // A new search row replaces the old one at the same index with the query as title, and
        // buscarRow is updated so later searches and toggleFav still find it.
        buscarRow = new Data.Row("🔍 " + q.trim(), hits);
        cats.set(bi, buscarRow);
        sel = -1;                    // fuerza re-renderizado aunque siga seleccionada
        showCat(bi);
        itemList.post(() -> {
            RecyclerView.LayoutManager lm = itemList.getLayoutManager();
            android.view.View v = lm == null ? null : lm.findViewByPosition(0);
            if (v != null) v.requestFocus();
        });
    }

    /**
     * One row per category with title and count; the selected one is marked through setSelected.
     */
    class CatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public int getItemCount() { return cats.size(); }
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int vt) {
            View v = LayoutInflater.from(p.getContext()).inflate(R.layout.item_cat, p, false);
            final RecyclerView.ViewHolder vh = new RecyclerView.ViewHolder(v) {};
            v.setOnClickListener(x -> {
                int pos = vh.getBindingAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                Data.Row cc = cats.get(pos);
                // The search row opens the dialog instead of showing a list.
                if (cc == buscarRow) { buscar(); return; }
                if (cc.locked && !adultOk) {
                    // After a correct PIN, adultOk stays true for the life of this activity and
                    // unlocks every locked row.
                    Pin.ask(BrowseActivity.this, () -> {
                        adultOk = true;
                        sel = -1;
                        showCat(pos);
                        itemList.post(() -> {
                            RecyclerView.LayoutManager lm = itemList.getLayoutManager();
                            android.view.View c = lm == null ? null : lm.findViewByPosition(0);
                            if (c != null) c.requestFocus();
                        });
                    });
                    return;
                }
                showCat(pos);
                itemList.post(() -> {
                    RecyclerView.LayoutManager lm = itemList.getLayoutManager();
                    android.view.View f = lm == null ? null : lm.findViewByPosition(0);
                    // Focus moves into the items only when the clicked row holds focus.
                    if (f != null && x.isFocused()) f.requestFocus();
                });
            });
            return vh;
        }
        public void onBindViewHolder(RecyclerView.ViewHolder h, int pos) {
            Data.Row cr = cats.get(pos);
            ((TextView) h.itemView.findViewById(R.id.name)).setText(cr.title);
            ((TextView) h.itemView.findViewById(R.id.count)).setText(String.valueOf(cr.items.size()));
            h.itemView.setSelected(pos == sel);
        }
    }

    /**
     * Shared list and grid adapter for items; setItems swaps its list and cols picks the layout.
     */
    class LineAdapter extends RecyclerView.Adapter<LineAdapter.VH> {
        List<Item> items;
        LineAdapter(List<Item> lst) { items = lst; }
        public int getItemCount() { return items.size(); }
        class VH extends RecyclerView.ViewHolder {
            final TextView num, name, sub; final ImageView img; final ProgressBar prog;
            VH(View v) { super(v);
                num = v.findViewById(R.id.num); name = v.findViewById(R.id.name);
                sub = v.findViewById(R.id.sub); img = v.findViewById(R.id.img);
                prog = v.findViewById(R.id.prog);
            }
        }
        public VH onCreateViewHolder(ViewGroup p, int vt) {
            View v = LayoutInflater.from(p.getContext()).inflate(cols > 1 ? R.layout.item_grid : R.layout.item_line, p, false);
            if (cols > 1) {   // altura = 3/2 del ancho de la columna
                float d = p.getResources().getDisplayMetrics().density;
                // Column width is the parent's inner width per column minus 10 dp, or 124 dp
                // before the parent is measured; e.g. 1800 px at density 2 with 5 columns gives
                // 340 px and a height of 510 px, never below 120 dp.
                int colW = p.getWidth() > 0
                        ? (p.getWidth() - p.getPaddingLeft() - p.getPaddingRight()) / cols - Math.round(10 * d)
                        : Math.round(124 * d);
                android.view.ViewGroup.LayoutParams lp = v.getLayoutParams();
                lp.height = Math.max(Math.round(120 * d), colW * 3 / 2);
                v.setLayoutParams(lp);
            }
            final VH vh = new VH(v);
            // Focus changes feed info through a 220 ms debounce held in infoTask.
            v.setOnFocusChangeListener((x, hasFocus) -> {
                vh.name.setSelected(hasFocus);      // desplaza los títulos largos del ítem con foco
                if (!hasFocus) return;
                int pos = vh.getBindingAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                Item it = items.get(pos);
                h.removeCallbacks(infoTask);
                infoTask = () -> info(it);
                // La info se muestra tras una pausa corta, para no pedirla por cada ítem de paso
                h.postDelayed(infoTask, 220);
            });
            v.setOnClickListener(x -> { int pos = vh.getBindingAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) open(items.get(pos), items, pos); });
            v.setOnKeyListener((x, k, e) -> {
                if (e.getAction() != android.view.KeyEvent.ACTION_DOWN) return false;
                int pos = vh.getBindingAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return false;
                if (cols > 1) {                 // grilla: navegación por celdas
                    int npos;
                    if (k == android.view.KeyEvent.KEYCODE_DPAD_DOWN) {
                        if (pos + cols >= items.size()) return true;     // última fila
                        npos = pos + cols;
                    } else if (k == android.view.KeyEvent.KEYCODE_DPAD_UP) {
                        if (pos - cols < 0) return true;                 // primera fila
                        npos = pos - cols;
                    } else if (k == android.view.KeyEvent.KEYCODE_DPAD_RIGHT) {
                        if (pos % cols == cols - 1) return true;                 // borde derecho
                        if (pos + 1 >= items.size()) return true;
                        npos = pos + 1;
                    } else if (k == android.view.KeyEvent.KEYCODE_DPAD_LEFT) {
                        if (pos % cols == 0) return false;               // borde izquierdo: foco a categorías
                        npos = pos - 1;
                    } else return false;
                    // An existing target holder is focused directly; otherwise the grid scrolls
                    // and focuses after layout, and the key is consumed either way.
                    if (npos < 0) return false;
                    RecyclerView.ViewHolder vt2 = itemList.findViewHolderForAdapterPosition(npos);
                    if (vt2 != null) { vt2.itemView.requestFocus(); return true; }
                    itemList.scrollToPosition(npos);
                    itemList.post(() -> {
                        RecyclerView.ViewHolder c = itemList.findViewHolderForAdapterPosition(npos);
                        if (c != null) c.itemView.requestFocus();
                    });
                    return true;
                }
                // At the ends of the list vertical keys are consumed so focus does not jump out.
                if (k == android.view.KeyEvent.KEYCODE_DPAD_DOWN && pos == items.size() - 1) return true;
                if (k == android.view.KeyEvent.KEYCODE_DPAD_UP && pos == 0) return true;
                if (k == android.view.KeyEvent.KEYCODE_DPAD_DOWN || k == android.view.KeyEvent.KEYCODE_DPAD_UP) {
                    // Foco directo al vecino; sin holder todavía, se desplaza y se enfoca después.
                    int np = pos + (k == android.view.KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1);
                    RecyclerView.ViewHolder vt2 = itemList.findViewHolderForAdapterPosition(np);
                    if (vt2 != null) { vt2.itemView.requestFocus(); return true; }
                    itemList.scrollToPosition(np);
                    itemList.post(() -> {
                        RecyclerView.ViewHolder c = itemList.findViewHolderForAdapterPosition(np);
                        if (c != null) c.itemView.requestFocus();
                    });
                    return true;
                }
                // Derecha o guía sobre un canal: grilla de canales
                if ((k == android.view.KeyEvent.KEYCODE_DPAD_RIGHT
                        || k == android.view.KeyEvent.KEYCODE_GUIDE)
                        && "live".equals(items.get(pos).kind)) {
                    // Picking a channel in the guide marks it in this list and then opens it as a
                    // click would.
                    Guide.show(BrowseActivity.this, items, pos, (q, p2) -> {
                        selectInList(q.get(p2).id);
                        open(q.get(p2), q, p2);
                    });
                    return true;
                }
                return false;
            });
            v.setOnLongClickListener(x -> {   // mantener OK: favoritos
                int pos = vh.getBindingAdapterPosition();
                // Items Prefs.canFav refuses return false, so the long press is not consumed.
                if (pos == RecyclerView.NO_POSITION || !Prefs.canFav(items.get(pos))) return false;
                if (Data.isAdult(items.get(pos))) {
                    // contenido para adultos: sin favoritos
                    return false;
                }
                toggleFav(items.get(pos), pos);
                return true;
            });
            return vh;
        }
        /**
         * Live rows get a single scrolling line, number and logo; other rows get two lines, a
         * poster and a continue hint.
         */
        public void onBindViewHolder(VH h, int pos) {
            Item it = items.get(pos);
            boolean live = "live".equals(it.kind);
            if (live) {
                h.name.setSingleLine(true);
                h.name.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                h.name.setMarqueeRepeatLimit(-1);
                h.name.setHorizontallyScrolling(true);
            } else {
                h.name.setSingleLine(false);
                h.name.setMaxLines(2);
                h.name.setEllipsize(TextUtils.TruncateAt.END);
            }
            // The marquee only runs while the row is selected, so tying it to focus keeps just the
            // focused row scrolling.
            h.name.setSelected(h.itemView.isFocused());
            h.num.setVisibility(live ? View.VISIBLE : View.GONE);
            h.num.setText(it.num > 0 ? String.valueOf(it.num) : "");
            // Logos contenidos, carátulas recortadas al centro
            h.img.setScaleType(live ? ImageView.ScaleType.FIT_CENTER
                    : ImageView.ScaleType.CENTER_CROP);
            android.view.ViewGroup.LayoutParams lp = h.img.getLayoutParams();
            float dpd = getResources().getDisplayMetrics().density;
            int wpx = live ? Math.round(84 * dpd) : getResources().getDimensionPixelSize(R.dimen.line_img_w);
            int hpx = live ? Math.round(52 * dpd) : getResources().getDimensionPixelSize(R.dimen.line_img_h);
            // grilla: el cartel llena la celda
            if (cols > 1) { wpx = ViewGroup.LayoutParams.MATCH_PARENT; hpx = ViewGroup.LayoutParams.MATCH_PARENT; }
            // Layout params are reassigned only when the size changes, avoiding a relayout on
            // every bind.
            if (lp != null && (lp.width != wpx || lp.height != hpx)) {
                lp.width = wpx; lp.height = hpx; h.img.setLayoutParams(lp);
            }
            // Margen para que los logos no toquen el borde
            int pad = live ? Math.round(5 * dpd) : 0;
            h.img.setPadding(pad, pad, pad, pad);

            if ("episode".equals(it.kind) && !it.sname.isEmpty()) {
                h.name.setText(it.sname);
                h.sub.setText("T" + it.season + " E" + it.episode + "  ·  " + it.name);
            } else {
                h.name.setText(Prefs.canFav(it) && favSet.contains(it.id) ? "★ " + it.name : it.name);
                h.sub.setText(live ? it.catName
                        : MainActivity.join(it.year, MainActivity.stars(it.rating),
                        it.pos > 0 ? "Continuar desde " + PlayerActivity.fmt(it.pos) : ""));
            }
            // Progress is per mille, capped at 1000, e.g. 1800 of 5400 gives 333.
            if (it.pos > 0 && it.len > 0) {
                h.prog.setVisibility(View.VISIBLE);
                h.prog.setProgress((int) Math.min(1000, it.pos * 1000 / it.len));
            } else h.prog.setVisibility(View.GONE);

            // Canales: logo; películas y series: carátula con Glide
            if (live) Logos.into(BrowseActivity.this, h.img, it);
            else {
                // A destroyed activity gets no Glide requests.
                if (App.dead(BrowseActivity.this)) return;
                // An empty icon clears any pending load so a recycled view does not keep the
                // previous poster.
                if (it.icon.isEmpty()) {
                    Glide.with(h.img).clear(h.img); h.img.setImageDrawable(null);
                } else if (Prefs.liviano(BrowseActivity.this))
                    // Modo liviano: carátula chica y sin animación
                    Glide.with(h.img).load(it.icon).format(DecodeFormat.PREFER_RGB_565)
                            .override(200, 300).dontAnimate().into(h.img);
                else Glide.with(h.img).load(it.icon).format(DecodeFormat.PREFER_RGB_565)
                        .transition(DrawableTransitionOptions.withCrossFade(160)).into(h.img);
            }
        }
    }
}
