/*
 * Keeps screen-to-screen state in static fields that live for the whole process, and shows the
 * dialogs that choose the screen type and the device profile. Both choices are saved through Prefs
 * under the keys "tipo" and "perfil", and then the caller's callback runs. After a type is picked,
 * lockPhone runs at once so the current activity takes the new orientation. The profile dialog
 * also clears "engine", so the engine default comes from the new profile.
 */
package com.alnolor.app;

import android.app.Activity;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** State handed between sections, device mode and screen setup. */
final class Nav {
    /** A player handed from one screen to another, with its track selector and item. */
    static final class Handoff {
        /**
         * All four fields are final, so a handoff cannot change once built; handing over a
         * different player takes a new Handoff.
         */
        final ExoPlayer player; final DefaultTrackSelector ts; final Item item; final boolean hls;
        Handoff(ExoPlayer p, DefaultTrackSelector t, Item it, boolean h) { player = p; ts = t; item = it; hls = h; }
    }
    private Nav() {}

    /**
     * These statics are shared by every screen in the process and stay null or false until some
     * screen sets them.
     */
    static Item item, lastPlayed;
    static List<Item> queue;
    static Handoff handoff;
    static Handoff giveBack;
    static boolean previewWaiting;

    /** Phones are locked to landscape; other devices keep the default orientation. */
    static void lockPhone(Activity a) {
        // Only the exact value "movil" locks landscape; any other value, including an empty or
        // unknown one, gives the unspecified orientation.
        a.setRequestedOrientation("movil".equals(Prefs.tipo(a))
                ? android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /** Pick what kind of screen this is, with the detected one first and marked as recommended.
     *  {@code onDone} runs after saving; if {@code cancelable} is false it is a forced choice. */
    static void askTipo(Activity a, boolean cancelable, Runnable onDone) {
        String detected = Prefs.detectTipo(a);
        List<String> vals = new ArrayList<>();
        // The detected type goes first, so index 0 is always the one marked recommended below.
        vals.add(detected);
        // The loop appends the remaining types in a fixed order and skips the one already added;
        // for example, a detected "tablet" gives tablet, tv, movil.
        for (String t : new String[]{"tv", "movil", "tablet"})
            if (!vals.contains(t)) vals.add(t);
        String[] items = new String[vals.size()];
        for (int i = 0; i < items.length; i++)
            items[i] = ("tv".equals(vals.get(i)) ? "📺  " : "📱  ")
                    + Prefs.tipoName(vals.get(i)) + (i == 0 ? "   (recomendado)" : "");
        new AlertDialog.Builder(a)
                .setTitle("¿Dónde vas a usar la app?")
                .setItems(items, (dl, w) -> {
                    // The clicked position w indexes vals, which is built in the same order as
                    // items.
                    Prefs.put(a, "tipo", vals.get(w));
                    lockPhone(a);
                    if (onDone != null) onDone.run();
                })
                .setCancelable(cancelable)
                .show();
    }

    /** Asks what device this is (radio). {@code onDone} runs after saving; if {@code cancelable}
     *  is false it is a forced choice. */
    static void askPerfil(Activity a, boolean cancelable, Runnable onDone) {
        final String[] ids = {"google", "noga", "fire", "box"};
        final String[] labels = {
                "Google TV / Android TV\nChromecast con Google TV y teles certificadas. Version completa.",
                "Noga\nSticks Noga. Usa el motor VLC desde el arranque.",
                "Fire TV Stick\nAmazon. En los modelos con Android 9 o anterior usa VLC en los canales.",
                "TV Box / otro\nCajas y aparatos no certificados. Modo prudente: espera mas antes de cortar."
        };
        final int[] picked = new int[1];
        String detected = Prefs.detectPerfil(a);
        String current = Prefs.get(a, "perfil");
        // A saved profile wins over the detected one; when neither is among ids, indexOf gives -1.
        picked[0] = Arrays.asList(ids).indexOf(!current.isEmpty() ? current : detected);
        // Mark the detected device as recommended.
        int rec = Arrays.asList(ids).indexOf(detected);
        // replaceFirst puts the mark at the end of the label's first line, before its description.
        // The labels array is new on each call, so the mark never piles up.
        if (rec >= 0) labels[rec] = labels[rec].replaceFirst("\n", "   (recomendado)\n");

        AlertDialog.Builder b = new AlertDialog.Builder(a)
                .setTitle("¿En que TV vas a usar la app?")
                .setSingleChoiceItems(labels, Math.max(picked[0], 0), (dl, w) -> picked[0] = w)
                .setPositiveButton("Confirmar", (dl, w) -> {
                    // Math.max turns -1 into 0. Confirming with no match and no click saves
                    // "google".
                    Prefs.put(a, "perfil", ids[Math.max(picked[0], 0)]);
                    Prefs.put(a, "engine", ""); // a new profile chooses its own default engine
                    Toast.makeText(a, "Listo: " + Prefs.perfilName(ids[Math.max(picked[0], 0)])
                            + ". Se puede cambiar en Ajustes.", Toast.LENGTH_LONG).show();
                    if (onDone != null) onDone.run();
                })
                .setCancelable(cancelable);
        // Only a cancelable dialog gets a Cancelar button; a forced choice can be left only
        // through Confirmar.
        if (cancelable) b.setNegativeButton("Cancelar", null);
        b.show();
    }
    /** Explains each setting in plain language. */
    static void ayudaAjustes(Activity a) {
        new AlertDialog.Builder(a)
                .setTitle("¿Para que sirve cada ajuste?")
                .setMessage(
                "TIPO DE TV\n" +
                "Define como reproduce la app por dentro. Elegi el de tu aparato:\n" +
                "• Google TV / Android TV: version completa, la mas rapida.\n" +
                "• Noga: usa VLC, evita el audio desfasado.\n" +
                "• Fire TV Stick: los modelos viejos usan VLC en los canales.\n" +
                "• TV Box / otro: espera mas antes de cortar, para aparatos lentos.\n\n" +
                "MOTOR DE REPRODUCCION\n" +
                "• Automatico: lo elige el tipo de TV (recomendado).\n" +
                "• ExoPlayer: cambia de canal mas rapido.\n" +
                "• VLC: usalo si la imagen se traba, queda negra o el audio se adelanta.\n\n" +
                "PELICULAS Y SERIES\n" +
                "Reproductor de la app o uno externo (por ejemplo VLC instalado aparte).\n\n" +
                "RECARGAR LISTAS\n" +
                "Trae canales y peliculas nuevas sin cerrar la app.\n\n" +
                "ACTUALIZAR GUIA DE CANALES\n" +
                "Vuelve a traer la programacion (que dan ahora y despues). Igual se actualiza sola cada 30 minutos.\n\n" +
                "GUIA DE 24 HORAS\n" +
                "En la lista de canales o mirando un canal, apreta ▶ (derecha): ves lo que dan hoy y manana en ese canal; ◀ ▶ cambia de canal y OK lo pone.\n\n" +
                "Si algo sigue fallando: proba primero cambiar el MOTOR, despues el TIPO DE TV. Si no se arregla, avisale a quien te vendio el servicio: puede ajustar tu aparato a distancia.")
                .setPositiveButton("Entendido", null)
                .show();
    }
}
