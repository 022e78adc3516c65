/*
 * Shows a PIN prompt before adult channels open and lets the user change that PIN, which is stored
 * in Prefs under "pin". Both flows go through input, which shows a numeric dialog and passes
 * exactly four typed digits to a callback. change chains three such dialogs, so the current PIN is
 * checked before the new one is typed twice.
 */
package com.alnolor.app;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

// PIN de 4 digitos para los canales de adultos; si no hay uno valido guardado, vale 1111.
final class Pin {
    private Pin() {}

    static String get(Context c) {
        String p = Prefs.get(c, "pin");
        // A stored value that isn't exactly four digits, such as "123" or "12a4", yields the
        // default instead.
        return p.matches("\\d{4}") ? p : "1111";
    }

    interface Ok { void ok(); }

    static void ask(Activity act, Ok ok) {
        input(act, "🔒 Canales para adultos", "Ingresá el PIN de 4 números", (pin) -> {
            // The dialog is already dismissed by the time this runs, so a wrong PIN only shows the
            // toast.
            if (pin.equals(get(act))) ok.ok(); else Toast.makeText(act, "PIN incorrecto", Toast.LENGTH_SHORT).show();
        });
    }

    static void change(Activity act) {
        input(act, "Cambiar PIN de adultos", "PIN actual", (actual) -> {
            // A wrong current PIN stops the chain before the new-PIN dialogs open.
            if (!actual.equals(get(act))) { Toast.makeText(act, "PIN incorrecto", Toast.LENGTH_SHORT).show(); return; }
            input(act, "Cambiar PIN de adultos", "PIN nuevo (4 números)", (nuevo) -> {
                input(act, "Cambiar PIN de adultos", "Repetí el PIN nuevo", (rep) -> {
                    // The stored PIN changes only when both entries match, and input only ever
                    // delivers four digits.
                    if (!nuevo.equals(rep)) { Toast.makeText(act, "Los PIN no coinciden. No se cambió.", Toast.LENGTH_LONG).show(); return; }
                    Prefs.put(act, "pin", nuevo);
                    Toast.makeText(act, "PIN cambiado", Toast.LENGTH_SHORT).show();
                });
            });
        });
    }

    interface Got { void got(String pin); }

    // Dialogo con teclado numerico: se manda solo apenas se escriben 4 digitos, una sola vez.
    static void input(Activity act, String title, String msg, Got cb) {
        EditText input = new EditText(act);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        input.setGravity(Gravity.CENTER);
        input.setTextSize(28);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        FrameLayout box = new FrameLayout(act);
        // Converts 24 dp to pixels; at density 2.0 that gives 48 px on the sides and 24 px on top.
        int pad = (int) (24 * act.getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad / 2, pad, 0);
        box.addView(input);
        AlertDialog dlg = new AlertDialog.Builder(act).setTitle(title).setMessage(msg).setView(box)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("OK", null)
                .create();
        // The flag sits in a one-element array so the lambda can set it; it stops a second
        // delivery when the watcher, the Done key and OK all fire.
        final boolean[] done = {false};
        final Runnable send = () -> {
            String t = input.getText().toString();
            if (!done[0] && t.matches("\\d{4}")) { done[0] = true; dlg.dismiss(); cb.got(t); }
        };
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Posting runs send after the current text change has finished, not inside it.
            public void afterTextChanged(Editable s) { if (s.length() == 4) input.post(send); }
        });
        input.setOnEditorActionListener((v, actionId, e) -> { send.run(); return true; });
        dlg.setOnShowListener(d -> {
            // Setting the listener here instead of in the builder keeps OK from closing the
            // dialog, so an entry shorter than four digits leaves it open.
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> send.run());
            input.requestFocus();
        });
        dlg.show();
    }
}
