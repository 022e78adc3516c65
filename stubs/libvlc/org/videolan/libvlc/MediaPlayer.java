// Stand-in for LibVLC's MediaPlayer (the native engine cannot load on this host). It opens the
// media's address over HTTP, following redirects, and reports the events a playing stream gives,
// on the main thread: Playing, Vout, then TimeChanged every 500 ms of play and, for a title whose
// server names its length (X-Content-Duration, seconds), EndReached at its end. An address that
// does not answer 2xx gives EncounteredError. Nothing is decoded or shown. See README.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.VLCVideoLayout;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Unlike LibVLC, no view is ever attached: attachViews and detachViews do nothing, and
 * getCurrentVideoTrack and getSpuTracks always return null.
 */
public class MediaPlayer {
    public interface EventListener { void onEvent(Event event); }

    public static class Event {
        public static final int Opening = 0x102, Buffering = 0x103, Playing = 0x104, Paused = 0x105,
                Stopped = 0x106, EndReached = 0x109, EncounteredError = 0x10a, TimeChanged = 0x10b,
                Vout = 0x112;
        public final int type;
        final long value;
        Event(int type, long value) { this.type = type; this.value = value; }
        public float getBuffering() { return value; }
        public int getVoutCount() { return (int) value; }
        public long getTimeChanged() { return value; }
    }

    public static class TrackDescription {
        public final int id;
        public final String name;
        TrackDescription(int id, String name) { this.id = id; this.name = name; }
    }

    static final long TICK = 500;
    final Handler main = new Handler(Looper.getMainLooper());
    EventListener listener;
    Media media;
    volatile boolean playing;
    volatile long time, length = -1;
    int audio = -1, spu = -1;
    int session;

    public MediaPlayer(LibVLC vlc) {}

    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean subtitles, boolean textureView) {}
    public void detachViews() {}
    public void setEventListener(EventListener l) { listener = l; }

    public synchronized void setMedia(Media m) { stop(); media = m; time = 0; length = -1; }
    public IMedia getMedia() { return media; }

    public void play() {
        final Media m = media;
        if (m == null) return;
        final int s;
        synchronized (this) { s = ++session; }
        if (time > 0 && length != -1) { resume(s); return; }
        new Thread(() -> {
            long len = open(m.uri.toString());
            main.post(() -> {
                if (s != session) return;
                if (len == Long.MIN_VALUE) { emit(Event.EncounteredError, 0); return; }
                length = len;
                audio = 1;
                emit(Event.Buffering, 100);
                resume(s);
                emit(Event.Vout, 1);
            });
        }, "vlc-stub").start();
    }

    void resume(int s) {
        playing = true;
        main.post(() -> { if (s == session) emit(Event.Playing, 0); });
        main.postDelayed(new Runnable() { @Override public void run() {
            if (s != session || !playing) return;
            time += TICK;
            media.stats.displayedPictures += 12;
            if (length > 0 && time >= length) { time = length; playing = false; emit(Event.EndReached, 0); return; }
            emit(Event.TimeChanged, time);
            main.postDelayed(this, TICK);
        }}, TICK);
    }

    /** Length in ms, 0 for a stream without end, or Long.MIN_VALUE when the address fails. */
    static long open(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            int code = c.getResponseCode();
            String d = c.getHeaderField("X-Content-Duration");
            c.disconnect();
            if (code / 100 != 2) return Long.MIN_VALUE;
            return d == null ? 0 : (long) (Double.parseDouble(d) * 1000);
        } catch (Exception e) { return Long.MIN_VALUE; }
    }

    void emit(int type, long value) { if (listener != null) listener.onEvent(new Event(type, value)); }

    public synchronized void pause() { session++; playing = false; main.post(() -> emit(Event.Paused, 0)); }
    /**
     * Emits no Stopped event, unlike LibVLC, whose stop reports Stopped to the listener.
     */
    public synchronized void stop() { session++; playing = false; }
    public void release() { stop(); listener = null; }
    public boolean isPlaying() { return playing; }

    public long getTime() { return time; }
    /**
     * Only stores the position and seeks nothing, unlike LibVLC's setTime, which moves playback;
     * the next tick counts on from the stored value.
     */
    public void setTime(long t) { time = t; }
    public long getLength() { return length; }

    public IMedia.VideoTrack getCurrentVideoTrack() { return null; }
    public TrackDescription[] getAudioTracks() {
        return audio < 0 ? null : new TrackDescription[]{new TrackDescription(-1, "Deshabilitar"), new TrackDescription(1, "Pista 1")};
    }
    public TrackDescription[] getSpuTracks() { return null; }
    public int getAudioTrack() { return audio; }
    public int getSpuTrack() { return spu; }
    /**
     * Accepts any id and always returns true, where LibVLC reports whether the native track change
     * worked.
     */
    public boolean setAudioTrack(int id) { audio = id; return true; }
    public boolean setSpuTrack(int id) { spu = id; return true; }
}
