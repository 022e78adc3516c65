package com.alnolor.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/** Restart ordered from the panel: relaunches the app from StartActivity and exits the process. */
final class Restart {
    /** Set when a restart is pending; carried out on the next visible activity. */
    static boolean pending;

    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private Restart() {}

    /** Stores the panel's restart token; if it changed from a previous one, schedules a restart. */
    static void check(Context c, String order) {
        if (order == null || order.isEmpty()) return;
        String prev = Prefs.get(c, "rst");
        if (!order.equals(prev)) {
            Prefs.put(c, "rst", order);
            // A restart is scheduled only when a stored token is replaced by a different one;
            // repeating the same token does nothing.
            if (!prev.isEmpty()) {        // the first token is only stored, no restart
                pending = true;
                Activity top = App.top;
                if (top != null) Api.UI.post(() -> now(top));
            }
        }
    }

    /** Called from onResume: if a restart is pending, it runs on this activity. */
    static void onResume(Activity a) { if (pending) Api.UI.post(() -> now(a)); }

    /**
     * Clears pending before any other work so a second post, from check and from onResume, runs
     * nothing. If the activity is finishing, pending stays set for the next onResume.
     */
    static void now(Activity a) {
        if (!pending || a.isFinishing()) return;
        pending = false;
        Device.hb(a, "REINICIO pedido desde el panel");
        Intent i = new Intent(a.getApplicationContext(), StartActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Api.UI.postDelayed(() -> {
            try { a.startActivity(i); } catch (Exception ignored) {}
            a.finishAffinity();
            // The process exits 300 ms after finishAffinity, and that call runs 600 ms after this
            // one.
            Api.UI.postDelayed(() -> Runtime.getRuntime().exit(0), 300);
        }, 600);
    }
}
