package com.alnolor.app;

import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Number keys on live TV: the typed digits are tuned a moment after the last one, OK or Enter
 *  tune them at once and the last-channel key goes back to the previous channel. */
final class LiveKeys {
    interface Host {
        /** The channel list currently on screen. */
        List<Item> queue();
        /** Index of the channel playing now. */
        int current();
        /** Jump to {@code queue[index]}. */
        void jump(List<Item> queue, int index);
        /** Bottom-screen message. */
        void osd(String msg);
    }

    private final Host host;
    /**
     * Bound to the main looper, so the delayed commit runs on the UI thread.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    private final StringBuilder digits = new StringBuilder();
    /**
     * One Runnable instance, so removeCallbacks cancels exactly the pending commit.
     */
    private final Runnable go = this::commit;
    private Item now, prev;

    LiveKeys(Host host) { this.host = host; }

    /** Whether a channel number is being typed. */
    boolean typing() { return digits.length() > 0; }

    /** Returns true when the event was consumed. */
    boolean onKey(int keyCode) {
        int dig = digit(keyCode);
        if (dig >= 0) {
            // Typing 1 2 3 4 5 leaves "5". The buffer never holds more than four digits, so
            // parseInt below cannot overflow.
            if (digits.length() >= 4) digits.setLength(0); // start over after four digits
            digits.append(dig);
            host.osd(digits + " _");
            // Each digit restarts the wait, so tuning happens 1500 ms after the last digit.
            h.removeCallbacks(go);
            h.postDelayed(go, 1500);
            return true;
        }
        // OK and Enter tune the typed number at once.
        if (digits.length() > 0
                && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
            // OK and Enter are consumed only while digits are typed; otherwise they fall through
            // to other handlers.
            h.removeCallbacks(go);
            commit();
            return true;
        }
        // The last-channel key goes back to the channel watched before.
        if (keyCode == KeyEvent.KEYCODE_LAST_CHANNEL) { back(); return true; }
        return false;
    }

    /** Marks the channel playing now, so the last-channel key has somewhere to go back to. */
    void playing(Item it) {
        if (it == null) return;
        // prev moves only when a different id starts: playing A, B, B leaves prev at A.
        if (now != null && !now.id.equals(it.id)) prev = now;
        now = it;
    }

    void cancel() { h.removeCallbacks(go); digits.setLength(0); }

    private void commit() {
        String num = digits.toString();
        // Cleared before the lookup, so a number with no channel does not carry into the next one.
        digits.setLength(0);
        if (num.isEmpty()) return;
        int n;
        try { n = Integer.parseInt(num); } catch (NumberFormatException e) { return; }
        // The list on screen is searched first.
        List<Item> q = host.queue();
        // The on-screen list wins over the full list, and its first match is taken.
        if (q != null) for (int i = 0; i < q.size(); i++) if (q.get(i).num == n) { host.jump(q, i); return; }
        // Otherwise search all live channels, skipping adult ones, and play it within its folder.
        Item it = findAll(n);
        if (it == null) { host.osd("No hay canal " + n); return; }
        List<Item> fq = folderOf(it);
        host.jump(fq, Math.max(0, indexOf(fq, it)));
    }

    private void back() {
        if (prev == null) { host.osd("No hay canal anterior"); return; }
        List<Item> q = host.queue();
        int i = indexOf(q, prev);
        if (i >= 0) { host.jump(q, i); return; }
        // The previous channel is not in this list: play it within its folder.
        List<Item> fq = folderOf(prev);
        // If prev is not in the folder list, index 0 of that folder is played.
        host.jump(fq, Math.max(0, indexOf(fq, prev)));
    }

    private static List<Item> allLive() { List<Item> l = Data.all.get("live"); return l != null ? l : new ArrayList<>(); }
    private static boolean adult(Item i) {
        Set<String> s = Data.adultIds.get("live");
        return s != null && s.contains(i.id);
    }

    private static Item findAll(int n) {
        for (Item i : allLive()) if (i.num == n && !adult(i)) return i;
        return null;
    }

    private static List<Item> folderOf(Item it) {
        List<Item> out = new ArrayList<>();
        for (Item i : allLive()) if (i.catId.equals(it.catId) && !adult(i)) out.add(i);
        // Never empty, so jump always gets a valid index 0.
        if (out.isEmpty()) out.add(it);
        return out;
    }

    private static int indexOf(List<Item> q, Item it) {
        if (q == null || it == null) return -1;
        // Matched by id rather than reference, so the same channel from another list instance
        // still matches.
        for (int i = 0; i < q.size(); i++) if (q.get(i).id.equals(it.id)) return i;
        return -1;
    }

    /** The digit of a number key (top row or numpad), or -1. */
    static int digit(int kc) {
        // Relies on each keycode run from 0 to 9 being contiguous.
        if (kc >= KeyEvent.KEYCODE_0 && kc <= KeyEvent.KEYCODE_9) return kc - KeyEvent.KEYCODE_0;
        if (kc >= KeyEvent.KEYCODE_NUMPAD_0 && kc <= KeyEvent.KEYCODE_NUMPAD_9) return kc - KeyEvent.KEYCODE_NUMPAD_0;
        return -1;
    }
}
