/*
 * Plays a queue of live channels, movies and episodes with ExoPlayer and maps remote-control keys
 * to zapping, seeking, pausing and track menus. onCreate takes the queue and index from Nav, then
 * either opens the title elsewhere (the device's player or VlcActivity), adopts a player handed
 * over in Nav.handoff for the same item, or builds a new player and calls play. play resolves the
 * stream address on Api.EX (or takes a prefetched one from PRE), and the result is posted back to
 * the UI thread and passed to start. Listener L turns player states and errors into retries,
 * moving to the next title, or a return to sign-in. The counter gen is shared by play, retryOrFail
 * and onStop: each bump makes pending resolves and delayed retries from an earlier title do
 * nothing. onStop saves the position, then either returns the running player through Nav.giveBack
 * or releases it, and finishes.
 */
package com.alnolor.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.ExoTimeoutException;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.ui.DefaultTrackNameProvider;
import androidx.media3.ui.PlayerView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reproductor ExoPlayer para TV en vivo, películas y series: el gemelo de VlcActivity, con sus
 * mismas teclas. Elige el motor (VLC o el reproductor del aparato) y toma el reproductor que le
 * pasa el recuadro de BrowseActivity, devolviéndoselo al salir.
 */
public class PlayerActivity extends AppCompatActivity {
    PlayerView pv;
    View osd;
    ImageView osdLogo;
    TextView osdText, ptitle, perr, stats;
    Button bAudio, bSubs;
    ProgressBar loading;

    ExoPlayer player;
    DefaultTrackSelector ts;
    Player.Listener listener;
    List<Item> queue;
    int idx;
    Item cur;
    /**
     * start0 makes only the next play() ignore the saved resume point. termino marks an on-demand
     * title that reached its end, so savePos cannot overwrite the zero stored there.
     */
    boolean live, hls, start0, termino;
    /**
     * Start offset in ms for start(); it is consumed and reset to 0 there. replay() sets it after
     * play() returns, so a retry continues from where playback was.
     */
    long pendingSeek;
    /** Número de secuencia: cada play() suma uno y las respuestas de uno anterior se tiran. */
    int gen;
    /**
     * Consecutive failures counted by retryOrFail; STATE_READY and play() reset it, and replay()
     * carries it over.
     */
    int errors;
    /**
     * Last address passed to start(); it stays empty until a resolve succeeds, and it is read by
     * datos() and the parsing diagnostic.
     */
    String url = "";

    final Handler handler = new Handler(Looper.getMainLooper());
    ChannelOverlay overlay;
    LiveKeys keys;
    /**
     * Index a pending channel change will tune to, or -1 when none is pending; repeated zap()
     * calls step from it rather than from idx.
     */
    int zapTo = -1;
    /**
     * Runs 500 ms after the last zap key and tunes only if the target differs from the current
     * channel, then clears the pending target.
     */
    final Runnable doZap = () -> { if (zapTo >= 0 && zapTo != idx) play(zapTo); zapTo = -1; };
    final Runnable hideOsd = () -> osd.setVisibility(View.GONE);
    final Runnable hideStats = () -> stats.setVisibility(View.GONE);
    /** Marca el canal como visto cuando lleva un minuto. */
    final Runnable recentRun = () -> { if (cur != null && live && !isFinishing()) Prefs.addRecent(this, cur); };
    /** Cada 15 s, mientras se reproduce una película o serie, se graba la posición. */
    final Runnable guardar = new Runnable() { @Override public void run() {
        // The loop stops rescheduling itself once the activity is finishing, the player is gone or
        // the title is live; empezo also cancels it when the title changes.
        if (isFinishing() || player == null || live) return;
        savePos();
        handler.postDelayed(this, 15000);
    }};

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        queue = Nav.queue;
        if (queue == null || queue.isEmpty()) { finish(); return; }
        // Clamps the "i" extra into the queue range: with 3 items, i=7 gives 2 and i=-1 gives 0.
        idx = Math.max(0, Math.min(queue.size() - 1, getIntent().getIntExtra("i", 0)));
        start0 = getIntent().getBooleanExtra("start0", false);
        Item first = queue.get(idx);
        boolean peli = !"live".equals(first.kind);
        // The handoff is read once and cleared, so a later launch cannot pick up the same player
        // again.
        Nav.Handoff hd = Nav.handoff;
        Nav.handoff = null;
        // The engine and external-player checks run only when no player was handed over.
        if (hd == null) {
            // Película o serie con "Del aparato": la abre el reproductor de la tele.
            if (peli && "1".equals(Prefs.get(this, "ext")) && externo(first)) { finish(); return; }
            // Con VLC como motor sigue en VlcActivity, salvo lo que VLC ya pasó a ExoPlayer.
            if (Prefs.vlcFor(this, !peli)) {
                // putExtras forwards the index and start0 extras unchanged to VlcActivity.
                startActivity(new Intent(this, VlcActivity.class).putExtras(getIntent()));
                finish();
                return;
            }
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_player);
        pv = findViewById(R.id.pv);
        // The built-in controller is off; all remote input goes through dispatchKeyEvent.
        pv.setUseController(false);
        osd = findViewById(R.id.osd);
        osdLogo = findViewById(R.id.osd_logo);
        osdText = findViewById(R.id.osd_text);
        ptitle = findViewById(R.id.ptitle_text);
        perr = findViewById(R.id.perr);
        stats = findViewById(R.id.stats);
        loading = findViewById(R.id.loading);
        bAudio = findViewById(R.id.b_audio);
        bSubs = findViewById(R.id.b_subs);
        bAudio.setOnClickListener(v -> pistas(false));
        bSubs.setOnClickListener(v -> pistas(true));

        overlay = new ChannelOverlay(this, this::jumpTo);
        keys = new LiveKeys(new LiveKeys.Host() {
            @Override public List<Item> queue() { return queue; }
            @Override public int current() { return idx; }
            @Override public void jump(List<Item> q, int i) { jumpTo(q, i); }
            @Override public void osd(String msg) { osdMsg(msg); }
        });

        // The handed-over player is reused only when it carries the same id as the queue entry. No
        // resolve happens then, so gen is not bumped and url stays empty.
        if (hd != null && hd.player != null && hd.item != null && hd.item.id.equals(first.id)) {
            // El reproductor del recuadro ya anda: se usa tal cual, sin reabrir el canal.
            player = hd.player;
            ts = hd.ts;
            hls = hd.hls;
            player.addListener(listener = new L());
            pv.setPlayer(player);
            cur = first;
            live = "live".equals(cur.kind);
            empezo(cur);
            return;
        }
        // A handed-over player for a different item is released before a new one is built.
        if (hd != null && hd.player != null) hd.player.release();
        build();
        play(idx);
    }

    /** El mismo armado que el recuadro de BrowseActivity. */
    void build() {
        ts = new DefaultTrackSelector(this);
        // Prefers Spanish audio tracks, under three language tags.
        ts.setParameters(ts.buildUponParameters().setPreferredAudioLanguages("es", "spa", "es-419"));
        // Falls back to another decoder if one fails to start, enables extension renderers, and
        // uses the codec order from selector().
        DefaultRenderersFactory rf = new DefaultRenderersFactory(this)
                .setEnableDecoderFallback(true)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
                .setMediaCodecSelector(selector(this));
        // HTTP uses the app's user agent and follows redirects between http and https, with an 8 s
        // connect timeout and a 30 s read timeout.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent(Api.UA)
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(8000).setReadTimeoutMs(30000);
        DefaultExtractorsFactory exf = new DefaultExtractorsFactory().setTsExtractorFlags(tsFlags(this));
        player = new ExoPlayer.Builder(this, rf)
                .setTrackSelector(ts)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(this, http), exf))
                .build();
        // Any exception from enabling the network wake mode is swallowed, so playback still starts
        // without it.
        try { player.setWakeMode(C.WAKE_MODE_NETWORK); } catch (Exception ignored) {}
        player.addListener(listener = new L());
        pv.setPlayer(player);
    }

    class L implements Player.Listener {
        @Override public void onPlaybackStateChanged(int state) {
            // The spinner shows only while buffering, so it hides on READY, IDLE or ENDED.
            loading.setVisibility(state == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
            if (state == Player.STATE_READY) { errors = 0; perr.setVisibility(View.GONE); }
            else if (state == Player.STATE_ENDED && cur != null) {
                // A live stream that ends goes through the same retry path as an error, which
                // reopens it.
                if (live) { retryOrFail(); return; }   // un vivo no "termina": se reabre
                // Terminó: queda en 0 para la próxima y pasa al siguiente de la cola.
                cur.pos = 0; termino = true;
                Prefs.savePos(PlayerActivity.this, cur, 0, 0);
                if (idx + 1 < queue.size()) play(idx + 1); else finish();
            }
        }

        @Override public void onPlayerError(PlaybackException error) {
            // A timeout raised while the player itself is being released is ignored.
            if (error.errorCode == PlaybackException.ERROR_CODE_TIMEOUT && releaseTimeout(error)) return;
            // After falling behind the live window, playback jumps to the default (live) position
            // and prepares again without counting an error.
            if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW && player != null) {
                player.seekToDefaultPosition(); player.prepare(); return;
            }
            // HTTP status taken from the cause when the server answered with a bad code, else 0.
            int code = error.getCause() instanceof HttpDataSource.InvalidResponseCodeException
                    ? ((HttpDataSource.InvalidResponseCodeException) error.getCause()).responseCode : 0;
            if (code == 401) { sessionExpired(); return; }
            // For example, ERROR_CODE_IO_BAD_HTTP_STATUS with status 404 gives "IO_BAD_HTTP_STATUS
            // http404".
            String tipo = error.getErrorCodeName().replace("ERROR_CODE_", "") + (code > 0 ? " http" + code : "");
            String d = "ERROR " + tipo + " | " + watching();
            // The report sent through Device.hb is cut to at most 160 characters.
            Device.hb(PlayerActivity.this, d.length() > 160 ? d.substring(0, 160) : d);
            // On parsing errors, the address is copied, peek() fetches the first bytes of what the
            // server returns off the UI thread, and the result is reported back on the UI thread
            // unless the activity is finishing.
            if (tipo.startsWith("PARSING") && !url.isEmpty()) {
                String u = url;
                Api.EX.execute(() -> {
                    String got = peek(u);
                    Api.UI.post(() -> {
                        String av = "RECIBIÓ: " + got + " | " + watching();
                        if (!isFinishing()) Device.hb(PlayerActivity.this, av.length() > 160 ? av.substring(0, 160) : av);
                    });
                });
            }
            // Every error not handled above (release timeout, behind live window, 401) goes to the
            // retry logic.
            retryOrFail();
        }
    }

    String streamUrl(Item it) {
        // Live channels ask for m3u8 when HLS is on, else ts. Any kind other than live or movie is
        // requested as series, with the item's own extension.
        if ("live".equals(it.kind)) return Prefs.stream(this, "live", it.id, hls ? "m3u8" : "ts");
        return Prefs.stream(this, "movie".equals(it.kind) ? "movie" : "series", it.id, it.ext);
    }

    void play(int i) {
        // Saves the position before cur is replaced, so the stored position belongs to the title
        // being left.
        savePos();
        // Captures the new generation. The posted result below is dropped if another play(), or
        // onStop, has bumped gen since.
        final int g = ++gen;
        idx = i;
        cur = queue.get(idx);
        live = "live".equals(cur.kind);
        // HLS applies only to live channels and only when the setting asks for it.
        hls = live && Prefs.liveHls(this);
        errors = 0; termino = false;
        // Live and start0 start at 0; otherwise the saved resume point from Prefs is used.
        pendingSeek = live || start0 ? 0 : Prefs.resume(this, cur);
        start0 = false;
        empezo(cur);
        perr.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
        // Stops the old stream while the new address is being resolved.
        player.stop();
        final String u = streamUrl(cur);
        final Context app = getApplicationContext();
        // A prefetched address is consumed only once, since it is removed here. Live channels
        // never use the prefetch map.
        String pre = live ? null : PRE.remove(cur.key());
        Api.EX.execute(() -> {
            String r = pre;
            // Without a prefetched address, Auth.ensure runs first and the address is resolved on
            // the background executor.
            if (r == null) { Auth.ensure(app); r = resolve(u); }
            final String res = r;
            Api.UI.post(() -> {
                if (g != gen || isFinishing() || player == null) return;
                // resolve() returns the strings "401" and "ERR" as markers; anything else is the
                // final address.
                if ("401".equals(res)) sessionExpired();
                else if ("ERR".equals(res)) retryOrFail();
                else start(res);
            });
        });
        Device.hb(this, watching());
    }

    /** Lo común a un título nuevo o recibido del recuadro: recientes, guardado, cartel. */
    void empezo(Item it) {
        Prefs.put(this, "viendo", "Exo " + (live ? "canal " : "") + it.name);
        // Both timers are cancelled before one is armed again, so switching between live and
        // on-demand leaves only the matching one running.
        handler.removeCallbacks(recentRun);
        handler.removeCallbacks(guardar);
        if (live) {
            Nav.lastPlayed = it;
            keys.playing(it);
            // A live channel counts as recently watched only after 60 s on it.
            handler.postDelayed(recentRun, 60000);
        } else handler.postDelayed(guardar, 15000);
        showOsd(it);
    }

    void start(String u) {
        url = u;
        MediaItem.Builder mb = new MediaItem.Builder().setUri(Uri.parse(u));
        // Declares the HLS MIME type so the media source factory treats the address as HLS
        // whatever its form.
        if (hls) mb.setMimeType("application/x-mpegURL");
        // A positive pendingSeek becomes the start position of the media item; it is then cleared
        // so a later start() cannot reuse it.
        if (pendingSeek > 0) player.setMediaItem(mb.build(), pendingSeek);
        else player.setMediaItem(mb.build());
        pendingSeek = 0;
        player.prepare();
        player.setPlayWhenReady(true);
    }

    /** Reintenta unas veces; después muestra el error (en vivo sigue reintentando). */
    void retryOrFail() {
        final int g = gen;
        // The first five failures retry after 2 s times the error count, capped at 8 s: 2, 4, 6, 8
        // and 8 s. Each retry is skipped if gen has moved on.
        if (++errors <= 5) {
            loading.setVisibility(View.VISIBLE);
            handler.postDelayed(() -> { if (g == gen && !isFinishing()) replay(); }, Math.min(2000 * errors, 8000));
            return;
        }
        loading.setVisibility(View.GONE);
        // From the sixth failure on, the message is shown. On-demand titles stop there.
        perr.setText(live ? "Este canal no está disponible en este momento. Reintentando…\nUsa ▲ ▼ para cambiar de canal."
                : "No se pudo reproducir este contenido.");
        perr.setVisibility(View.VISIBLE);
        // Live channels keep trying after the "reintento" delay, with errors reset to 0 so the
        // next round again gets five quick retries.
        if (live) handler.postDelayed(() -> { if (g == gen && !isFinishing()) { errors = 0; replay(); } },
                Prefs.pari(this, "reintento", 10000, 3000, 120000));
    }

    void replay() {
        // play() resets errors to 0, so the count is kept and restored to let the backoff keep
        // growing.
        int keep = errors;
        // The position is read before play(), and pendingSeek is set after it, overriding the
        // saved resume point. The resolve in play() posts back later, so start() still sees the
        // override.
        long pos = live || player == null ? 0 : Math.max(0, player.getCurrentPosition());
        play(idx);
        errors = keep;
        if (pos > 0) pendingSeek = pos;
    }

    void jumpTo(List<Item> q, int i) {
        // Out-of-range or null jumps are ignored.
        if (q == null || i < 0 || i >= q.size()) return;
        // A jump into another list makes it the current queue, here and in Nav.queue.
        if (q != queue) { queue = q; Nav.queue = q; }
        // Any pending zap is dropped so it cannot override the jump.
        zapTo = -1;
        handler.removeCallbacks(doZap);
        play(i);
    }

    void zap(int dir) {
        // No zapping with fewer than two channels.
        if (queue.size() < 2) return;
        // Steps from the pending target: at idx 4, two quick presses of up give zapTo 3, then 2,
        // and play(2) runs 500 ms after the last press.
        int n = (zapTo >= 0 ? zapTo : idx) + dir;
        // No wrap-around at either end of the queue.
        if (n < 0 || n >= queue.size()) return;
        zapTo = n;
        showOsd(queue.get(n));
        handler.removeCallbacks(doZap);
        handler.postDelayed(doZap, 500);
    }

    /** Nombre y, en vivo, el programa de ahora. */
    void showOsd(Item it) {
        // Episodes with a series name read like "Name · T2 E5 title". Other items get their number
        // when positive, and adult items hide their name.
        ptitle.setText("episode".equals(it.kind) && !it.sname.isEmpty()
                ? it.sname + "  ·  T" + it.season + " E" + it.episode + "  " + it.name
                : (it.num > 0 ? it.num + "  " : "") + (Data.isAdult(it) ? "Contenido para adultos" : it.name));
        osdText.setText("");
        Logos.into(this, osdLogo, it);
        if ("live".equals(it.kind))
            Data.nowEpg(this, it.id, now -> { if (!isFinishing()) osdText.setText(now); });
        osd.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideOsd);
        handler.postDelayed(hideOsd, 4000);
    }

    void osdMsg(String msg) {
        osdText.setText(msg);
        osd.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideOsd);
        handler.postDelayed(hideOsd, 2500);
    }

    String watching() {
        if (cur == null) return "";
        String s = (live ? "TV: " : "episode".equals(cur.kind) ? "Serie: " : "Película: ") + cur.name + " [Exo]";
        // Capped at 120 characters for the reports sent through Device.hb.
        return s.length() > 120 ? s.substring(0, 120) : s;
    }

    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        // The channel overlay, while open, gets each key first.
        if (overlay != null && overlay.onKey(e)) return true;
        // Only key-down events are handled, and only while a player exists.
        if (e.getAction() != KeyEvent.ACTION_DOWN || player == null) return super.dispatchKeyEvent(e);
        int key = e.getKeyCode();
        // Repeats of a held OK are consumed, so holding does not toggle pause. The eighth repeat
        // opens the technical data once.
        if ((key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) && e.getRepeatCount() > 0) {
            if (e.getRepeatCount() == 8) datos();
            return true;
        }
        if (key == KeyEvent.KEYCODE_INFO || key == KeyEvent.KEYCODE_PROG_BLUE) { datos(); return true; }
        // On live channels, first presses go to LiveKeys before the keys below.
        if (live && e.getRepeatCount() == 0 && keys.onKey(key)) return true;
        if (live) {
            // Up moves to the previous channel (-1) and down to the next.
            if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_CHANNEL_UP) { zap(-1); return true; }
            if (key == KeyEvent.KEYCODE_DPAD_DOWN || key == KeyEvent.KEYCODE_CHANNEL_DOWN) { zap(1); return true; }
            if (key == KeyEvent.KEYCODE_DPAD_LEFT) { overlay.show(queue, idx); return true; }
            if (key == KeyEvent.KEYCODE_GUIDE) { guia(); return true; }
            if (key == KeyEvent.KEYCODE_MENU || key == KeyEvent.KEYCODE_DPAD_RIGHT) { opciones(true); return true; }
            if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) { showOsd(cur); return true; }
            return super.dispatchKeyEvent(e);
        }
        if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            // On pause, the hide callback is removed so "Pausa" stays on screen until playback
            // resumes.
            if (player.isPlaying()) { player.pause(); osdMsg("Pausa"); handler.removeCallbacks(hideOsd); }
            else { player.play(); showOsd(cur); }
            return true;
        }
        if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_MEDIA_REWIND) { seek(-10000); return true; }
        if (key == KeyEvent.KEYCODE_DPAD_RIGHT || key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) { seek(30000); return true; }
        // Next only when there is a following title; otherwise the key falls through to super.
        if (key == KeyEvent.KEYCODE_MEDIA_NEXT && idx + 1 < queue.size()) { play(idx + 1); return true; }
        if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN) { progreso(); return true; }
        if (key == KeyEvent.KEYCODE_MENU) { opciones(false); return true; }
        return super.dispatchKeyEvent(e);
    }

    void guia() {
        // The guide tunes only when a different channel or list is picked.
        Guide.show(this, queue, idx, (q, i) -> { if (q != queue || i != idx) jumpTo(q, i); });
    }

    void seek(long delta) {
        long len = player.getDuration();
        long t = Math.max(0, player.getCurrentPosition() + delta);
        // With a known duration, the target stops 1 s before the end: at 590 s of 600 s, +30 s
        // gives 599 s. Negative targets become 0.
        if (len != C.TIME_UNSET && len > 0) t = Math.min(t, len - 1000);
        player.seekTo(t);
        osdMsg(fmt(t) + (len > 0 ? " / " + fmt(len) : ""));
    }

    void progreso() {
        long pos = Math.max(0, player.getCurrentPosition()), len = player.getDuration();
        osdMsg(fmt(pos) + (len > 0 ? " / " + fmt(len) : "")
                + "\n◀ atrasar 10 s    ▶ adelantar 30 s    OK pausa    MENU audio y subtítulos");
    }

    /** Datos técnicos en pantalla (OK mantenido, INFO o botón azul). */
    void datos() {
        // The first line names the engine and, for live, HLS or continuous TS.
        StringBuilder b = new StringBuilder("Motor: ExoPlayer").append(live ? (hls ? " · HLS" : " · TS continuo") : "");
        Format f = player.getVideoFormat();
        if (f != null) b.append(String.format(Locale.US, "\nImagen: %dx%d%s", f.width, f.height,
                f.frameRate > 0 ? String.format(Locale.US, " · %.2f fps", f.frameRate) : ""));
        DecoderCounters dc = player.getVideoDecoderCounters();
        if (dc != null) b.append("\nImágenes mostradas: ").append(dc.renderedOutputBufferCount)
                .append(" · perdidas: ").append(dc.droppedBufferCount);
        b.append("\nServidor: ").append(BrowseActivity.servidorDe(url));
        b.append("\n").append(watching());
        stats.setText(b.toString());
        stats.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideStats);
        // The stats panel hides after 12 s; each call restarts the timer.
        handler.postDelayed(hideStats, 12000);
    }

    int count(int type) {
        int n = 0;
        // Counts tracks of one type across all current groups, for the options menu.
        for (Tracks.Group g : player.getCurrentTracks().getGroups()) if (g.getType() == type) n += g.length;
        return n;
    }

    void opciones(boolean allowGuide) {
        // The guide entry is offered only when allowGuide is true, which is the live key path.
        Opciones.show(this, cur == null ? "" : cur.name, count(C.TRACK_TYPE_AUDIO), count(C.TRACK_TYPE_TEXT),
                () -> pistas(false), () -> pistas(true), allowGuide ? this::guia : null);
    }

    void pistas(boolean subs) {
        if (player == null) return;
        int type = subs ? C.TRACK_TYPE_TEXT : C.TRACK_TYPE_AUDIO;
        DefaultTrackNameProvider names = new DefaultTrackNameProvider(getResources());
        List<String> opciones = new ArrayList<>();
        List<Tracks.Group> grupos = new ArrayList<>();
        List<Integer> pistas = new ArrayList<>();
        int checked = -1;
        // Subtitles get a leading "off" entry bound to a null group and track -1, checked by
        // default until a selected track is found.
        if (subs) { opciones.add("Desactivados"); grupos.add(null); pistas.add(-1); checked = 0; }
        for (Tracks.Group g : player.getCurrentTracks().getGroups()) {
            if (g.getType() != type) continue;
            for (int i = 0; i < g.length; i++) {
                // A selected track checks the index it is about to take in the list.
                if (g.isTrackSelected(i)) checked = opciones.size();
                opciones.add(names.getTrackName(g.getTrackFormat(i)));
                grupos.add(g);
                pistas.add(i);
            }
        }
        // One entry or none leaves nothing to switch: a single audio track, or only the subtitle
        // "off" entry.
        if (opciones.size() <= 1) {
            Toast.makeText(this, subs ? "Este contenido no tiene subtítulos" : "No hay otros audios", Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(subs ? "Subtítulos" : "Audio")
                .setSingleChoiceItems(opciones.toArray(new String[0]), checked, (dlg, w) -> {
                    Tracks.Group g = grupos.get(w);
                    androidx.media3.common.TrackSelectionParameters.Builder p =
                            player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(type, g == null);
                    if (g != null) p.setOverrideForType(new TrackSelectionOverride(g.getMediaTrackGroup(), pistas.get(w)));
                    player.setTrackSelectionParameters(p.build());
                    dlg.dismiss();
                }).show();
    }

    /** Película o serie en el reproductor del aparato; false si no hay ninguno. */
    boolean externo(Item it) {
        Intent i = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(streamUrl(it)), "video/*");
        // startActivity throws when no app can open the video, and onCreate then continues with
        // this player.
        try { startActivity(i); return true; }
        catch (Exception e) {
            Toast.makeText(this, "No hay un reproductor en el aparato: se usa el de la app", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    void savePos() {
        // Nothing is saved for live streams or after the end was reached.
        if (player == null || cur == null || live || termino) return;
        long t = player.getCurrentPosition(), len = player.getDuration();
        // Only positions above 0 are saved; an unknown duration is stored as 0.
        if (t > 0) { cur.pos = t; Prefs.savePos(this, cur, t, len == C.TIME_UNSET ? 0 : len); }
    }

    void sessionExpired() {
        Prefs.logout(this);
        // Clears the task so the sign-in screen becomes the only one.
        startActivity(new Intent(this, StartActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    @Override protected void onStop() {
        super.onStop();
        savePos();
        handler.removeCallbacks(recentRun);
        if (overlay != null) overlay.hide();
        if (keys != null) keys.cancel();
        // Bumping gen makes pending resolves and delayed retries do nothing.
        gen++;
        if (player != null) {
            // When the preview is waiting, the player keeps running and is handed back detached
            // from this listener and view; otherwise it is released.
            if (Nav.previewWaiting) {
                // El recuadro espera: se le devuelve el reproductor andando, con el canal actual.
                player.removeListener(listener);
                pv.setPlayer(null);
                Nav.giveBack = new Nav.Handoff(player, ts, cur, hls);
            } else player.release();
            player = null;
        }
        // The activity always finishes when stopped.
        finish();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        // Releases the player only if onStop did not already do so.
        if (player != null) { player.release(); player = null; }
    }

    // ===== Ayudas que usan también las otras pantallas =====

    /** Direcciones ya resueltas por prefetch, por Item.key(). */
    static final Map<String, String> PRE = new ConcurrentHashMap<>();

    /** "h:mm:ss", o "m:ss" por debajo de la hora. */
    static String fmt(long ms) {
        // For example, 3725000 ms gives "1:02:05" and 65000 ms gives "1:05"; negative values show
        // "0:00".
        long s = Math.max(0, ms) / 1000, h = s / 3600, m = (s % 3600) / 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s % 60)
                : String.format(Locale.US, "%d:%02d", m, s % 60);
    }

    /** Resuelve la dirección de la película mientras se ve la ficha. */
    static void prefetch(Context ctx, Item it) {
        Context app = ctx.getApplicationContext();
        String u = Prefs.stream(app, "movie".equals(it.kind) ? "movie" : "series", it.id, it.ext);
        Api.EX.execute(() -> {
            String r = resolve(u);
            // Only real addresses are stored, never the "ERR" or "401" markers.
            if (!"ERR".equals(r) && !"401".equals(r)) PRE.put(it.key(), r);
        });
    }

    /** La dirección a reproducir tras las redirecciones del servidor, "401" o "ERR". */
    static String resolve(String url) {
        String u = url;
        try {
            // Follows redirects by hand for up to five hops. Hitting the fifth redirect, or any
            // exception, gives "ERR".
            for (int salto = 0; salto < 5; salto++) {
                HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
                c.setInstanceFollowRedirects(false);
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                c.setRequestProperty("User-Agent", Api.UA);
                int code = c.getResponseCode();
                String loc = c.getHeaderField("Location");
                c.disconnect();
                if (code == 401) return "401";
                // A relative Location is resolved against the current address before the next hop.
                if (code >= 300 && code < 400 && loc != null) { u = new URL(new URL(u), loc).toString(); continue; }
                // A 2xx answer returns the address that gave it; any other final code returns
                // "ERR".
                return code >= 200 && code < 300 ? u : "ERR";
            }
        } catch (Exception ignored) { }
        return "ERR";
    }

    /** Decodificadores de software primero cuando el ajuste lo pide. */
    static MediaCodecSelector selector(Context c) {
        // With software decoding off, the library's default order is kept.
        if (!Prefs.swDec(c)) return MediaCodecSelector.DEFAULT;
        return (mime, secure, tunneling) -> {
            List<MediaCodecInfo> l = new ArrayList<>(MediaCodecUtil.getDecoderInfos(mime, secure, tunneling));
            // Moves software-only decoders to the front. List.sort is stable, so the order within
            // each group stays as the library gave it.
            l.sort((a, b) -> Boolean.compare(b.softwareOnly, a.softwareOnly));
            return l;
        };
    }

    static int tsFlags(Context c) {
        // TS streams accept keyframes that are not IDR frames, and access units are detected from
        // the stream.
        return DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES | DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS;
    }

    /** Un timeout que es el del propio reproductor al liberarse. */
    static boolean releaseTimeout(PlaybackException e) {
        // Walks the cause chain and stops at a throwable that is its own cause, so the loop cannot
        // run forever.
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause())
            if (t instanceof ExoTimeoutException
                    && ((ExoTimeoutException) t).timeoutOperation == ExoTimeoutException.TIMEOUT_OPERATION_RELEASE) return true;
        return false;
    }

    /** Qué responde la dirección: código, tipo y los primeros bytes. */
    static String peek(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setRequestProperty("User-Agent", Api.UA);
            int code = c.getResponseCode();
            StringBuilder b = new StringBuilder("HTTP ").append(code).append(" ").append(c.getContentType()).append(" ");
            // Bodies come from the error stream for codes of 400 and above; a null stream reads as
            // 0 bytes.
            try (InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream()) {
                byte[] buf = new byte[24];
                // A single read of up to 24 bytes; -1 at end of stream leaves the loop empty.
                int n = in == null ? 0 : in.read(buf);
                // Bytes outside printable ASCII become '.', so the report stays readable.
                for (int i = 0; i < n; i++) b.append(buf[i] >= 32 && buf[i] < 127 ? (char) buf[i] : '.');
            }
            c.disconnect();
            return b.toString();
        } catch (Exception e) { return e.getClass().getSimpleName(); }
    }
}
