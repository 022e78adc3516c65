/*
 * Builds a list dialog whose labels and actions sit in two parallel lists, so a tapped position
 * runs the matching action.
 */
package com.alnolor.app;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The player's options dialog: audio, subtitles and, when given, the 24-hour guide. */
final class Opciones {
    private Opciones() {}

    static void show(Activity a, String titulo, int audios, int subs,
                     Runnable onAudio, Runnable onSubs, Runnable onGuia) {
        if (a.isFinishing()) return;
        List<String> lab = new ArrayList<>();
        List<Runnable> act = new ArrayList<>();
        // With one or zero audio tracks, the single-track label is shown.
        lab.add(audios > 1 ? ("Audio / idioma (" + audios + " disponibles)")
                : "Audio / idioma (este canal trae uno solo)");
        act.add(onAudio);
        lab.add(subs > 0 ? ("Subtítulos (" + subs + " disponibles)")
                : "Subtítulos (no trae)");
        act.add(onSubs);
        // The guide entry is added to both lists together, or to neither, so they stay the same
        // length.
        if (onGuia != null) { lab.add("Guía de 24 h"); act.add(onGuia); }
        new AlertDialog.Builder(a).setTitle(titulo == null || titulo.isEmpty() ? "Opciones" : titulo)
                .setItems(lab.toArray(new String[0]), (dl, w) -> {
                    // A null action, such as a missing audio or subtitle handler, makes its tap do
                    // nothing.
                    if (w < act.size() && act.get(w) != null) act.get(w).run();
                }).show();
    }
}
