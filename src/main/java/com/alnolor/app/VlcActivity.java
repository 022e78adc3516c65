package com.alnolor.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * Reproductor VLC para TV en vivo, películas y series.
 *
 * Cada play() queda fechado con un número de secuencia (gen) y los callbacks viejos se tiran.
 * onDestroy desprende las vistas en el hilo de la UI y libera el motor en el hilo propio de VLC.
 */
public class VlcActivity extends AppCompatActivity {
    /** Un solo hilo de VLC en toda la app, para que las operaciones del motor vayan en orden. */
    static final ExecutorService VLC = Executors.newSingleThreadExecutor(r -> {
        // Daemon thread, so a queued or stuck VLC task never keeps the process alive.
        Thread t = new Thread(r, "vlc"); t.setDaemon(true); return t; });

    VLCVideoLayout layout;
    TextView osd, err;
    ProgressBar spin;

    LibVLC vlc;
    MediaPlayer mp;
    List<Item> queue;
    int idx;
    Item cur;
    boolean live;

    /**
     * Número de secuencia: cada play() suma uno y los callbacks de un play() ya reemplazado
     * se ignoran.
     */
    volatile int gen;

    int errors;
    boolean hadVout;
    long abrioEn, pendingSeek;
    boolean voutRetried, arranco, avanzo, termino;

    final Handler handler = new Handler(Looper.getMainLooper());

    // --- Cambio de canales ---------------------------------------------------------------------
    ChannelOverlay overlay;
    int zapTo = -1;
    final Runnable doZap = () -> {
        // Plays only if the target differs from what is playing. zapTo is always cleared, so the
        // next press starts from idx.
        if (zapTo >= 0 && zapTo != idx) play(zapTo);
        zapTo = -1;
    };

    /** Salta al elemento i de la lista q, adoptándola como cola si es otra. */
    void jumpTo(List<Item> q, int i) {
        if (q == null || i < 0 || i >= q.size()) return;
        // A different list becomes the queue both here and in Nav.queue, so later zaps and a
        // handoff to ExoPlayer use it.
        if (q != queue) { queue = q; Nav.queue = q; }
        // A pending zap is dropped so it cannot override this jump.
        zapTo = -1; handler.removeCallbacks(doZap);
        play(i);
    }

    LiveKeys keys;

    /** Mensaje breve en pantalla (2,5 s). */
    void osdMsg(String msg) {
        osd.setText(msg);
        osd.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideOsd);
        handler.postDelayed(hideOsd, 2500);
    }

    /** Marca el canal como visto cuando lleva un minuto. */
    final Runnable recentRun = () -> {
        if (cur != null && live && !isFinishing()) Prefs.addRecent(this, cur);
    };

    /** Si a los 6 s de arrancar no hubo imagen, reabre una sola vez. */
    final Runnable voutCheck = () -> {
        // voutRetried is never cleared in this class, so the reopen happens at most once per
        // activity. hadVout is reset by every play().
        if (isFinishing() || mp == null || hadVout || voutRetried) return;
        voutRetried = true;
        String d = "VLC sin imagen, reabro | " + watching();
        Device.hb(this, d.substring(0, Math.min(160, d.length())));
        replay();
    };

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        queue = Nav.queue;
        if (queue == null || queue.isEmpty()) { finish(); return; }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        layout = new VLCVideoLayout(this);
        root.addView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // 24 dp in pixels, e.g. 48 px at density 2. The spinner is twice that on each side.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        osd = new TextView(this);
        osd.setTextColor(0xFFFFFFFF); osd.setTextSize(24);
        osd.setShadowLayer(6, 0, 0, 0xFF000000);
        osd.setPadding(pad, pad, pad, pad);
        root.addView(osd, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));

        err = new TextView(this);
        err.setTextColor(0xFFFFFFFF); err.setTextSize(20); err.setGravity(Gravity.CENTER);
        err.setShadowLayer(6, 0, 0, 0xFF000000); err.setVisibility(View.GONE);
        root.addView(err, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        spin = new ProgressBar(this);
        root.addView(spin, new FrameLayout.LayoutParams(pad * 2, pad * 2, Gravity.CENTER));
        setContentView(root);

        overlay = new ChannelOverlay(this, this::jumpTo);
        keys = new LiveKeys(new LiveKeys.Host() {
            @Override public List<Item> queue() { return queue; }
            @Override public int current() { return idx; }
            @Override public void jump(List<Item> q, int i) { VlcActivity.this.jumpTo(q, i); }
            @Override public void osd(String msg) { osdMsg(msg); }
        });

        ArrayList<String> opts = new ArrayList<>();
        opts.add("--network-caching=2500");
        opts.add("--live-caching=2500");
        opts.add("--http-reconnect");
        opts.add("--audio-time-stretch");
        vlc = new LibVLC(this, opts);
        mp = new MediaPlayer(vlc);
        mp.attachViews(layout, null, false, false);
        mp.setEventListener(this::onEvent);

        // Clamps the requested index into the queue: with 3 items, 7 becomes 2 and -1 becomes 0.
        // The first play waits 700 ms and is skipped if the activity is already closing.
        int start = Math.max(0, Math.min(queue.size() - 1, getIntent().getIntExtra("i", 0)));
        handler.postDelayed(() -> { if (!isFinishing() && mp != null) play(start); }, 700);
    }

    // En vivo: HLS o .ts continuo según la preferencia; películas y series con su extensión.
    String url(Item it) {
        // Any kind other than live or movie is requested as series, with the item's own extension.
        if ("live".equals(it.kind)) return Prefs.vlcHls(this) ? Prefs.stream(this, "live", it.id, "m3u8") : Prefs.stream(this, "live", it.id, "ts");
        String type = "movie".equals(it.kind) ? "movie" : "series";
        return Prefs.stream(this, type, it.id, it.ext);
    }

    void play(int i) {
        // Runs before idx and cur change, so the time read is stored against the title being left.
        savePos();
        final int g = ++gen;   // ticket: los callbacks viejos se descartan
        idx = i; cur = queue.get(idx); live = "live".equals(cur.kind);
        errors = 0; hadVout = false; arranco = false; avanzo = false; termino = false;
        abrioEn = SystemClock.elapsedRealtime();
        handler.removeCallbacks(vodWatch); handler.removeCallbacks(guardar);
        if (!live) handler.postDelayed(vodWatch, Prefs.pari(this,"v_espera",20000,8000,90000));
        Prefs.put(this, "viendo", "VLC " + (live ? "canal " : "") + cur.name);
        pendingSeek = live ? 0 : Prefs.resume(this, cur);
        if (live) { Nav.lastPlayed = cur; keys.playing(cur); handler.removeCallbacks(recentRun);
                    handler.postDelayed(recentRun, 60000); }
        showOsd(cur);
        err.setVisibility(View.GONE);
        spin.setVisibility(View.VISIBLE);
        final String u = url(cur);
        // La URL se resuelve en el hilo de red; si el ticket ya cambió, se ignora el resultado.
        Api.EX.execute(() -> {
            String r = PlayerActivity.resolve(u);
            Api.UI.post(() -> {
                if (g != gen || isFinishing() || mp == null) return; // quedó viejo o se cerró
                // "401" ends the session and "ERR" counts as a failure. Any other result is taken
                // as the URL to open.
                if ("401".equals(r)) sessionExpired();
                else if ("ERR".equals(r)) retryOrFail();
                else start(r);
            });
        });
        Device.hb(this, watching());
    }

    void start(String u) {
        Media m = new Media(vlc, Uri.parse(u));
        // Decodificador por hardware salvo que el ajuste "dec" pida "sw".
        m.setHWDecoderEnabled(!"sw".equals(Prefs.tune(this, "dec")), false);
        // Live keeps a fixed 2500 ms cache. Films and series read the "p_vlc" setting.
        m.addOption(":network-caching=" + (live ? 2500 : Prefs.pari(this, "p_vlc", 10000, 1500, 30000)));
        m.addOption(":http-user-agent=" + Api.UA);
        final MediaPlayer p = mp;
        final int g = gen;
        VLC.execute(() -> {
            // Checked again on the VLC thread, so media from a start() that a later play() has
            // replaced is never set. The media handle is released in every case, even when the
            // ticket is stale or setMedia throws.
            try { if (g != gen) return; p.setMedia(m); p.play(); }
            catch (Throwable ignored) { }
            finally { m.release(); }
        });
    }

    void onEvent(MediaPlayer.Event e) {
        if (isFinishing() || mp == null) return;
        switch (e.type) {
            case MediaPlayer.Event.Buffering:
                spin.setVisibility(e.getBuffering() < 100 ? View.VISIBLE : View.GONE);
                break;
            case MediaPlayer.Event.Playing:
                arranco = true;
                // Removing before posting keeps a single save loop when Playing fires again after
                // a pause.
                if (!live) { handler.removeCallbacks(guardar); handler.postDelayed(guardar, 15000); }
                spin.setVisibility(View.GONE);
                err.setVisibility(View.GONE); errors = 0;
                // The resume point is applied once, on the first Playing after an open, then
                // cleared. A later Playing, for example after a pause, does not jump back.
                if (pendingSeek > 0) { mp.setTime(pendingSeek); pendingSeek = 0; }
                // Rescheduled on every Playing event, so the 6 s count starts from the latest one.
                handler.removeCallbacks(voutCheck); handler.postDelayed(voutCheck, 6000);
                break;
            case MediaPlayer.Event.Vout:
                if (e.getVoutCount() > 0) hadVout = true;
                break;
            // The first positive time stops vodWatch, which would otherwise hand the title to
            // ExoPlayer.
            case MediaPlayer.Event.TimeChanged:
                // El tiempo avanzó: ya no hace falta vigilar el arranque.
                if (!avanzo && e.getTimeChanged() > 0) { avanzo = true; handler.removeCallbacks(vodWatch); }
                break;
            case MediaPlayer.Event.EncounteredError:
                retryOrFail();
                break;
            case MediaPlayer.Event.EndReached:
                if (live) { retryOrFail(); return; }   // un vivo NO es "el final": reintenta
                // VOD terminó: marcar visto y pasar al siguiente de la cola.
                cur.pos = 0; Prefs.savePos(this, cur, 0, 0); termino = true;
                // A finished title is saved at position 0, so it starts from the beginning next
                // time, and savePos leaves it so until the next play. Finishing the last item in
                // the queue closes the player.
                if (idx + 1 < queue.size()) play(idx + 1); else finish();
                break;
        }
    }

    /** Pasa la película o serie a ExoPlayer cuando VLC no logra reproducirla. */
    void pasarAExo(String que) {
        // Prefs.exoPelis is set before the switch and checked here, so the handoff happens at most
        // once while it stays set. Live channels are never handed off.
        if (live || isFinishing() || Prefs.exoPelis) return;
        handler.removeCallbacks(vodWatch);
        Prefs.exoPelis = true;
        String d = que + " -> ExoPlayer | RAM " + Prefs.ramMB + "MB | " + watching();
        Device.hb(this, d.length() > 160 ? d.substring(0, 160) : d);
        // The current queue and index go along, so ExoPlayer opens the same title.
        Nav.queue = queue;
        startActivity(new Intent(this, PlayerActivity.class).putExtra("i", idx));
        finish();
    }

    /** Si el contenido no avanzó en el tiempo de espera, pasa a ExoPlayer. */
    final Runnable vodWatch = () -> {
        if (live || avanzo || isFinishing() || mp == null) return;
        pasarAExo("VLC PELI SIN ARRANCAR " + (SystemClock.elapsedRealtime() - abrioEn) / 1000 + " s");
    };

    /** Reintenta unas veces; después muestra el error (en vivo sigue reintentando). */
    void retryOrFail() {
        // Película o serie que sigue fallando → ExoPlayer.
        if (!live && errors >= 5 && !Prefs.exoPelis) { pasarAExo("VLC PELI ERROR"); return; }
        int max = 5;
        // The check above runs before this increment, so a film or episode goes to ExoPlayer on
        // the sixth failure. Delays for errors 1 to 5 are 2, 4, 6, 8 and 8 s. A retry is dropped
        // if another play() came after it was scheduled.
        if (++errors <= max) {
            spin.setVisibility(View.VISIBLE);
            final int g = gen;
            handler.postDelayed(() -> { if (g == gen && !isFinishing()) replay(); },
                    Math.min(2000 * errors, 8000));
        } else {
            spin.setVisibility(View.GONE);
            err.setText(live ? "Este canal no está disponible en este momento. Reintentando…\n"
                          + "Usa ▲ ▼ para cambiar de canal."
                          : "No se pudo reproducir este contenido.");
            err.setVisibility(View.VISIBLE);
            String d = "ERROR VLC | " + watching();
            Device.hb(this, d.length() > 160 ? d.substring(0, 160) : d);
            // Live never gives up. After the message it waits, clears the counter and starts a new
            // round of five retries.
            if (live) { final int g = gen;
                handler.postDelayed(() -> { if (g == gen && !isFinishing())
                        { errors = 0; err.setVisibility(View.GONE); replay(); } },
                        Prefs.pari(this, "reintento", 10000, 3000, 120000)); }
        }
    }

    void replay() {
        // play() clears errors and hadVout and loads the saved resume point into pendingSeek. So
        // the counter is put back afterwards, and the current time, when there is one, replaces
        // the saved point. Live always restarts from 0.
        int keep = errors;
        long pos = live ? 0 : (mp != null ? Math.max(0, mp.getTime()) : 0);
        play(idx);
        errors = keep;                 // play() pone errors en 0: se conserva el contador
        if (!live && pos > 0) pendingSeek = pos;
    }

    void showOsd(Item it) {
        if (it == null) return;
        String s = "episode".equals(it.kind) && !it.sname.isEmpty()
                ? it.sname + "  ·  T" + it.season + " E" + it.episode + "  " + it.name
                : it.name;
        osd.setText(s);
        osd.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideOsd);
        handler.postDelayed(hideOsd, 4000);
    }
    final Runnable hideOsd = () -> { if (osd != null) osd.setVisibility(View.GONE); };

    /** Descripción corta de lo que se está viendo. */
    String watching() {
        if (cur == null) return "";
        String s = ("live".equals(cur.kind) ? "TV: " : "episode".equals(cur.kind) ? "Serie: " : "Película: ") + cur.name + " [VLC]";
        return s.length() > 120 ? s.substring(0, 120) : s;
    }

    /** Cambio de canal sin overlay: muestra el nombre y cambia 500 ms después. */
    void zap(int dir) {
        if (queue.size() < 2) return;
        // Presses within 500 ms build on the pending target, not on idx. From channel 4, three
        // DOWN presses play channel 7 once. Stops at either end of the queue without wrapping.
        int base = zapTo >= 0 ? zapTo : idx;
        int n = base + dir;
        if (n < 0 || n >= queue.size()) return;
        zapTo = n;
        showOsd(queue.get(n));
        handler.removeCallbacks(doZap);
        handler.postDelayed(doZap, 500);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        // La grilla se traga las teclas mientras está a la vista.
        if (overlay != null && overlay.onKey(e)) return true;
        // Key-up events, and any key after the player is released, go to the default handling.
        if (e.getAction() != KeyEvent.ACTION_DOWN || mp == null) return super.dispatchKeyEvent(e);
        int key = e.getKeyCode();
        // OK mantenido: al 8º repetido muestra los datos técnicos.
        if ((key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER)
                && e.getRepeatCount() > 0) {
            // Fires once while OK is held, on exactly the eighth repeat. Every repeat is consumed,
            // so holding OK never toggles pause or shows the OSD.
            if (e.getRepeatCount() == 8) datos();
            return true;
        }
        // INFO o botón azul: datos técnicos.
        if (key == KeyEvent.KEYCODE_INFO || key == KeyEvent.KEYCODE_PROG_BLUE) {
            datos(); return true;
        }
        // Teclas de salto de canal.
        if (live && e.getRepeatCount() == 0 && keys != null && keys.onKey(key)) return true;
        // LiveKeys sees only the first press of a key. Held keys fall through to the zapping
        // below.
        if (live) {
            if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_CHANNEL_UP) {
                zap(-1); return true;
            }
            if (key == KeyEvent.KEYCODE_DPAD_DOWN || key == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                zap(1); return true;
            }
            if (key == KeyEvent.KEYCODE_DPAD_LEFT) { overlay.show(queue, idx); return true; }
            if (key == KeyEvent.KEYCODE_GUIDE) {
                Guide.show(this, queue, idx, (q, i) -> {
                    if (q == queue && i == idx) return;   // canal actual: queda como estaba
                    jumpTo(q, i);
                });
                return true;
            }
            if (key == KeyEvent.KEYCODE_MENU || key == KeyEvent.KEYCODE_DPAD_RIGHT) {
                opciones(true); return true;
            }
            if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) {
                showOsd(cur); return true;
            }
            return super.dispatchKeyEvent(e);
        }
        if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER
                || key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            if (mp.isPlaying()) { mp.pause(); osd.setText("Pausa"); osd.setVisibility(View.VISIBLE);
                handler.removeCallbacks(hideOsd); }
            else { mp.play(); showOsd(cur); }
            return true;
        }
        if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_MEDIA_REWIND) { seek(-10000); return true; }
        if (key == KeyEvent.KEYCODE_DPAD_RIGHT || key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) { seek(30000); return true; }
        if (key == KeyEvent.KEYCODE_MEDIA_NEXT && idx + 1 < queue.size()) { play(idx + 1); return true; }
        if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN) { progreso(); return true; }
        if (key == KeyEvent.KEYCODE_MENU) { opciones(false); return true; }
        return super.dispatchKeyEvent(e);
    }

    /** Progreso de VOD en pantalla unos segundos, con la ayuda de teclas. */
    void progreso() {
        if (mp == null || cur == null) return;
        long pos = Math.max(0, mp.getTime()), len = Math.max(0, mp.getLength());
        StringBuilder b = new StringBuilder();
        b.append(cur.name == null ? "" : cur.name).append("\n").append(PlayerActivity.fmt(pos));
        if (len > 0) b.append(" / ").append(PlayerActivity.fmt(len));
        b.append("\n◀ atrasar 10 s    ▶ adelantar 30 s    OK pausa    MENU audio y subtítulos");
        osd.setText(b.toString());
        osd.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideOsd); handler.postDelayed(hideOsd, 5000);
    }

    /** Datos técnicos en pantalla (OK mantenido, INFO o botón azul). */
    void datos() {
        if (mp == null) return;
        StringBuilder b = new StringBuilder();
        b.append("Motor: VLC").append(live ? (Prefs.vlcHls(this) ? " · HLS" : " · TS continuo") : "");
        Prefs.chico(this);   // se consulta antes de leer Prefs.ramMB
        if (Prefs.ramMB > 0)
            b.append(String.format(Locale.US, " · memoria %.1f GB%s", Prefs.ramMB / 1024.0, Prefs.chico(this) ? " (chico)" : ""));
        try {
            IMedia.VideoTrack vt = mp.getCurrentVideoTrack();
            // frameRateDen > 0 guards the division. 30000/1001 shows as 29.97 fps.
            if (vt != null)
                b.append(String.format(Locale.US, "\nImagen: %dx%d%s", vt.width, vt.height,
                        vt.frameRateDen > 0 ? String.format(Locale.US, " · %.2f fps", (double) vt.frameRateNum / vt.frameRateDen) : ""));
            IMedia im = mp.getMedia();
            if (im != null) {
                IMedia.Stats st = im.getStats();
                if (st != null)
                    b.append(String.format(Locale.US, "\nImágenes mostradas: %d · perdidas: %d · cortes en la señal: %d · dañados: %d",
                            st.displayedPictures, st.lostPictures, st.demuxDiscontinuity, st.demuxCorrupted));
                // The handle from getMedia is released once its stats are read.
                im.release();
            }
        } catch (Throwable ignored) { }
        b.append(String.format(Locale.US, "\nReserva: %s ms en %s", live ? "2500" : "10000",
                live ? "vivo" : "película/serie"));
        if (cur != null) b.append("\n").append(watching());
        osd.setText(b.toString());
        osd.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideOsd); handler.postDelayed(hideOsd, 12000);
    }

    void opciones(boolean allowGuide) {
        MediaPlayer.TrackDescription[] a = mp.getAudioTracks(), s = mp.getSpuTracks();
        int na = 0, ns = 0;
        if (a != null) for (MediaPlayer.TrackDescription t : a) if (t.id >= 0) na++;
        if (s != null) for (MediaPlayer.TrackDescription t : s) if (t.id >= 0) ns++;
        Opciones.show(this, cur == null ? "" : cur.name, na, ns,
            () -> pistas(false), () -> pistas(true),
            allowGuide ? () -> Guide.show(this, queue, idx, (q, i) -> {
                if (q == queue && i == idx) return;
                jumpTo(q, i);
            }) : null);
    }

    void pistas(boolean subs) {
        if (mp == null) return;
        MediaPlayer.TrackDescription[] arr = subs ? mp.getSpuTracks() : mp.getAudioTracks();
        int selected = subs ? mp.getSpuTrack() : mp.getAudioTrack();
        List<String> opciones = new ArrayList<>();
        List<Integer> ids = new ArrayList<>();
        int checked = -1;
        if (subs) {
            opciones.add("Desactivados");
            ids.add(-1);
            if (selected < 0) checked = 0;
        }
        if (arr != null) for (MediaPlayer.TrackDescription t : arr) {
            if (t.id < 0) continue;
            // checked is a position in the list, not a track id. Negative ids are skipped here,
            // and opciones() leaves them out of its counts the same way.
            if (t.id == selected) checked = opciones.size();
            String nombre = t.name == null || t.name.trim().isEmpty() ?
                    "Pista " + (opciones.size() + 1) : t.name;
            opciones.add(nombre); ids.add(t.id);
        }
        // For subtitles the list always starts with "Desactivados", so a single entry means no
        // real track. For audio, a single track leaves nothing to switch to.
        if (opciones.size() <= 1) {
            Toast.makeText(this,
                    subs ? "Este contenido no tiene subtítulos" : "No hay otros audios",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(this)
            .setTitle(subs ? "Subtítulos" : "Audio")
            .setSingleChoiceItems(opciones.toArray(new String[0]), checked, (dlg, which) -> {
                if (subs) mp.setSpuTrack(ids.get(which));
                else mp.setAudioTrack(ids.get(which));
                dlg.dismiss();
            }).show();
    }

    void seek(long delta) {
        long len = mp.getLength();
        long t = Math.max(0, mp.getTime() + delta);
        // A forward seek stops 1 s short of the end: with a 600000 ms length, 595000 + 30000
        // becomes 599000.
        if (len > 0) t = Math.min(t, len - 1000);
        mp.setTime(t);
        // Shown as minutes:seconds, so 125000 ms reads 2:05.
        osd.setText(String.format(Locale.US, "%d:%02d / %d:%02d", t / 60000, (t / 1000) % 60, len / 60000, (len / 1000) % 60));
        osd.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideOsd);
        handler.postDelayed(hideOsd, 2500);
    }

    void savePos() {
        if (mp == null || cur == null || live || termino) return;
        long t = mp.getTime(), len = mp.getLength();
        if (t > 0) { cur.pos = t; Prefs.savePos(this, cur, t, len); }
    }

    // --- Auto-guardado de la posición ---
    // Cada 15 s, mientras se reproduce una película o serie, se graba la posición.
    final Runnable guardar = new Runnable() { @Override public void run() {
        // Stops rescheduling itself once the activity closes or the player is released.
        if (isFinishing() || mp == null || live) return;
        savePos();
        handler.postDelayed(this, 15000);
    }};

    void sessionExpired() {
        Prefs.logout(this);
        Intent i = new Intent(this, StartActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    @Override protected void onStop() {
        super.onStop();
        savePos();
        handler.removeCallbacks(recentRun);
        if (overlay != null) overlay.hide();
        if (keys != null) keys.cancel();
        // Raised before the release is queued, so resolved URLs, retries and VLC-thread tasks
        // already in flight see a stale ticket and do nothing, even while soltar waits.
        gen++;   // los callbacks viejos mueren aunque la liberación tarde
        // The player is freed here and mp cleared, so onDestroy usually only has the engine left.
        // The player is always released before its LibVLC, in order, on the single VLC thread.
        if (mp != null) { soltar(mp, null); mp = null; }
        // The player does not survive being hidden: leaving the screen closes it.
        finish();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Clears every pending post on this handler, including zaps, saves and retries.
        handler.removeCallbacksAndMessages(null);   // no revivir reintentos de un player muerto
        gen++;
        // mp is normally already null after onStop, so this call usually frees only the engine.
        soltar(mp, vlc);
        mp = null; vlc = null;
    }

    /**
     * Desprende las vistas en el hilo actual y libera reproductor y motor en el hilo de VLC,
     * esperando como mucho 1,5 s.
     */
    static void soltar(MediaPlayer p, LibVLC l) {
        // Views are detached on the calling thread, which is the UI thread from onStop and
        // onDestroy, before anything goes to the VLC thread.
        if (p != null) try { p.detachViews(); } catch (Exception ignored) { }
        if (p == null && l == null) return;
        Future<?> f = VLC.submit(() -> {
            if (p != null) try { p.stop(); p.release(); } catch (Throwable ignored) { }
            if (l != null) try { l.release(); } catch (Throwable ignored) { }
        });
        // On timeout the release keeps running on the VLC thread and the caller moves on, so at
        // most 1.5 s of the calling thread is spent here.
        try { f.get(1500, TimeUnit.MILLISECONDS); } catch (Exception e) {
            // El hilo de VLC no terminó a tiempo: se sigue sin esperar más.
        }
    }
}
