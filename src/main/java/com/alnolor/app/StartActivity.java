/*
 * Launch screen that either hands off straight to MainActivity or shows a login form with two
 * modes. onCreate reaches startUp only through the Updater.gate callback. startUp skips the form
 * when a token and a password are stored and the device is not marked blocked. Otherwise the form
 * offers user and password, or, when the "codes" preference is "1", a pairing mode that polls
 * /api/pair on the shared Api.UI handler until the panel returns credentials. Both paths fetch
 * Device.config before doLogin, which either opens MainActivity or shows a message chosen by
 * status code.
 */
package com.alnolor.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import org.json.JSONObject;

public class StartActivity extends AppCompatActivity {
    EditText user, pass, code;
    TextView title, sub, err, other, tabCode, tabUser, pairCode, pairHint;
    Button btn;
    ProgressBar prog;
    ImageView logo;
    /**
     * True while the pairing view is shown. It is read by onResume, texts and the 401 handling in
     * doLogin.
     */
    boolean codeMode;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        OldTls.install(this);
        Prefs.put(this, "pidx", "0");
        Updater.gate(this, this::startUp);
    }

    @Override protected void onResume() {
        super.onResume();
        // Si quedó una actualización forzada pendiente, volver a chequear.
        if (Updater.pendingForce) Updater.recheck(this);
        // onPause only removes the queued tick and leaves pairing true, so the flag is cleared
        // here first. Without that, startPairing would return early and polling would never
        // resume.
        if (codeMode && pairCode != null) { pairing = false; startPairing(); }
    }

    void startUp() {
        // On this fast path nothing on the screen is inflated and the view fields stay null, which
        // is why onResume checks pairCode.
        if (!Prefs.tok(this).isEmpty() && !Prefs.pw(this).isEmpty()
                && !"1".equals(Prefs.get(this, "blocked"))) {
            Device.config(this, null);
            if (Prefs.get(this, "tipo").isEmpty()) Prefs.put(this, "tipo", Prefs.detectTipo(this));
            goMain();
            return;
        }
        Nav.lockPhone(this);
        setContentView(R.layout.activity_start);
        // A device detected as tv is stored without asking; any other result is left to
        // Nav.askTipo.
        if (Prefs.get(this, "tipo").isEmpty()) {
            if ("tv".equals(Prefs.detectTipo(this))) Prefs.put(this, "tipo", "tv");
            else Nav.askTipo(this, false, null);
        }
        user = findViewById(R.id.user);
        pass = findViewById(R.id.pass);
        title = findViewById(R.id.title);
        sub = findViewById(R.id.sub);
        err = findViewById(R.id.err);
        btn = findViewById(R.id.btn);
        prog = findViewById(R.id.prog);
        code = findViewById(R.id.code);
        other = findViewById(R.id.back);
        logo = findViewById(R.id.start_logo);
        tabCode = findViewById(R.id.tab_code);
        tabUser = findViewById(R.id.tab_user);
        pairCode = findViewById(R.id.pair_code);
        pairHint = findViewById(R.id.pair_hint);
        tabCode.setOnClickListener(v -> setMode(true));
        tabUser.setOnClickListener(v -> setMode(false));
        tabCode.setOnFocusChangeListener((v, f) -> { if (f && !codeMode) setMode(true, false); });
        tabUser.setOnFocusChangeListener((v, f) -> { if (f && codeMode) setMode(false, false); });
        // Pantallas angostas (menos de 480dp): el form ocupa todo el ancho.
        float dp = getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density;
        // For example, 1080 px at density 3 is 360 dp, so the form spans the width.
        if (dp < 480) { View form = findViewById(R.id.form); ViewGroup.LayoutParams lp = form.getLayoutParams(); lp.width = ViewGroup.LayoutParams.MATCH_PARENT; form.setLayoutParams(lp); }
        btn.setText("Entrar");
        btn.setOnClickListener(v -> login());
        pass.setOnEditorActionListener((v, a, e) -> {
            if (a == EditorInfo.IME_ACTION_DONE || (e != null && e.getKeyCode() == KeyEvent.KEYCODE_ENTER)) { login(); return true; }
            return false;
        });
        texts();
        user.setText(Prefs.user(this));
        tabsVisible();
        // Code mode is the starting choice only when code login is offered and no user has been
        // saved yet.
        setMode(codes() && Prefs.user(this).isEmpty());
        busy(true);
        Device.config(this, () -> {
            if (isFinishing()) return;
            busy(false);
            // La config puede haber cambiado si hay login por código: re-evaluar las tabs.
            boolean wasVis = ((View) tabCode.getParent()).getVisibility() == View.VISIBLE;
            tabsVisible();
            if (wasVis != codes()) setMode(codes() && Prefs.user(this).isEmpty());
            // Repintar hotel/bienvenida/logo con la config recién traída.
            texts();
            if ("1".equals(Prefs.get(this, "blocked"))) {
                error("Este aparato fue bloqueado. Consulta en recepción.");
                btn.setEnabled(false);
                return;
            }
            String up = Prefs.user(this), pp = Prefs.pw(this);
            // Saved credentials log in automatically with stored set, which changes the 401
            // message. A token with a saved user but no password only asks for the password again.
            if (!up.isEmpty() && !pp.isEmpty()) doLogin(up, pp, true);
            else if (!Prefs.tok(this).isEmpty() && !up.isEmpty()) { sub.setText("Por seguridad, ingresa tu clave una vez más"); pass.requestFocus(); }
        });
    }

    void texts() {
        if (isFinishing()) return;
        String hotel = Prefs.get(this, "hotel"), welcome = Prefs.welcome(this);
        title.setText(hotel.isEmpty() ? "Bienvenido" : hotel);
        // A welcome text from the config takes priority over the mode hint, which is why setMode
        // calls texts on every switch.
        sub.setText(!welcome.isEmpty() ? welcome : (codeMode ? "Este es el número de este aparato" : "Ingresa tu usuario y clave"));
        String lg = Prefs.get(this, "logo");
        if (logo != null) {
            if (lg.isEmpty()) logo.setVisibility(View.GONE);
            else if (!App.dead(this)) { logo.setVisibility(View.VISIBLE); Glide.with(this).load(lg).into(logo); }
        }
    }

    boolean codes() { return "1".equals(Prefs.get(this, "codes")); }
    void tabsVisible() { ((View) tabCode.getParent()).setVisibility(codes() ? View.VISIBLE : View.GONE); }

    void setMode(boolean codigo) { setMode(codigo, true); }
    /**
     * focus is false when a tab took focus by itself, so focus is not moved again. The code field
     * and the back view are hidden in both modes.
     */
    void setMode(boolean codigo, boolean focus) {
        codeMode = codigo;
        tabCode.setSelected(codigo);
        tabUser.setSelected(!codigo);
        code.setVisibility(View.GONE);
        pairCode.setVisibility(codigo ? View.VISIBLE : View.GONE);
        pairHint.setVisibility(codigo ? View.VISIBLE : View.GONE);
        user.setVisibility(codigo ? View.GONE : View.VISIBLE);
        pass.setVisibility(codigo ? View.GONE : View.VISIBLE);
        btn.setVisibility(codigo ? View.GONE : View.VISIBLE);
        other.setVisibility(View.GONE);
        err.setVisibility(View.GONE);
        texts();
        if (codigo) startPairing(); else stopPairing();
        // Al cambiar por foco de las tabs no se mueve el foco.
        if (!focus) return;
        if (codigo) tabCode.requestFocus();
        else (user.getText().length() > 0 ? pass : user).requestFocus();
    }

    // --- login por código (canal /api/pair) ---
    boolean pairing;
    /**
     * A single Runnable instance, so removeCallbacks cancels exactly the tick that was posted.
     */
    final Runnable pairTick = this::pairAsk;

    void startPairing() {
        // The pairing flag stops a second start from queuing a parallel poll, and a blocked device
        // never polls.
        if (pairing || "1".equals(Prefs.get(this, "blocked"))) return;
        pairing = true;
        // Any queued tick is dropped first, so at most one is pending on the handler.
        Api.UI.removeCallbacks(pairTick);
        Api.UI.post(pairTick);
    }
    void stopPairing() { pairing = false; Api.UI.removeCallbacks(pairTick); }

    void pairAsk() {
        if (!pairing || isFinishing()) return;
        JSONObject b = new JSONObject();
        try { b.put("d", Prefs.dev(this)); } catch (Exception ignored) {}
        Api.panelMain(this, "/api/pair", b.toString(), new Api.Cb() {
            @Override public void ok(Object o) {
                // A reply that arrives after stopPairing, or while the activity is finishing, is
                // ignored. That way a stale reply neither updates the view nor schedules another
                // tick.
                if (!pairing || isFinishing()) return;
                JSONObject d = o instanceof JSONObject ? (JSONObject) o : null;
                String u = Item.s(d, "u"), p = Item.s(d, "p"), code = Item.s(d, "code");
                // Both u and p present means a line was assigned. Polling stops before the login
                // so no further tick runs.
                if (!u.isEmpty() && !p.isEmpty()) {
                    stopPairing();
                    pairHint.setText("¡Listo! Entrando…");
                    // Login directo con las credenciales devueltas, el mismo camino que login().
                    user.setText(u);
                    Prefs.put(StartActivity.this, "user", u);
                    Device.config(StartActivity.this, () -> { if (!isFinishing()) doLogin(u, p, false); });
                    return;
                }
                // A six-character code is shown as two groups, for example 482193 becomes "482
                // 193". Any other length leaves the previous text in place.
                if (code.length() == 6) pairCode.setText(code.substring(0, 3) + " " + code.substring(3));
                pairHint.setText("Pasale este número a quien te dio el servicio. Cuando lo cargue, la tele entra sola.");
                Api.UI.removeCallbacks(pairTick); Api.UI.postDelayed(pairTick, 4000);
            }
            @Override public void err(int code) {
                if (!pairing || isFinishing()) return;
                pairHint.setText(code == 429 ? "Esperando… (probá de nuevo en un rato)" : "Sin conexión. Reintentando… (revisá el wifi)");
                // Status 429 backs off for 60 s; any other failure retries after 8 s.
                Api.UI.removeCallbacks(pairTick); Api.UI.postDelayed(pairTick, code == 429 ? 60000 : 8000);
            }
        });
    }

    /**
     * onPause only cancels the queued tick and keeps pairing set for onResume. onStop also clears
     * the flag so that late replies are dropped.
     */
    @Override protected void onPause() { super.onPause(); Api.UI.removeCallbacks(pairTick); }
    @Override protected void onStop() { super.onStop(); stopPairing(); }

    void busy(boolean b) {
        prog.setVisibility(b ? View.VISIBLE : View.GONE);
        // Deshabilitado, el botón suelta el foco y sin modo táctil iría a la pestaña "Con número".
        if (b && btn.isFocused()) pass.requestFocus();
        btn.setEnabled(!b);
        if (b) err.setVisibility(View.GONE);
    }
    void error(String m) { err.setText(m); err.setVisibility(View.VISIBLE); }

    void login() {
        if (codeMode) return;
        String u = user.getText().toString().trim(), p = pass.getText().toString();
        if (u.isEmpty() || p.isEmpty()) { error("Completa usuario y clave"); return; }
        if ("1".equals(Prefs.get(this, "blocked"))) { error("Este aparato fue bloqueado. Consulta en recepción."); return; }
        // A user different from the saved one is stored first, and the config is fetched for that
        // user before logging in.
        if (!u.equals(Prefs.user(this))) {
            busy(true);   // el config va antes del login: debe verse el loading, no el form congelado
            Prefs.put(this, "user", u);
            Device.config(this, () -> { if (!isFinishing()) { busy(false); doLogin(u, p, false); } });
            return;
        }
        doLogin(u, p, false);
    }

    void doLogin(String u, String p, boolean stored) {
        busy(true);
        Auth.login(this, u, p, new Auth.Cb() {
            @Override public void ok() { busy(false); Data.clear(); goMain(); }
            @Override public void err(int code) {
                busy(false);
                // stopPairing already ran before this login, so startPairing here restarts polling
                // once the saved password has been cleared.
                if (code == 401 && codeMode) {
                    // En modo código: soltar la clave y volver al canal de pareo.
                    Prefs.setPw(StartActivity.this, "");
                    error("La línea que cargaron no funciona. Pedí que la carguen de nuevo con este número.");
                    startPairing();
                }
                else if (code == 401) { Prefs.setPw(StartActivity.this, ""); error(stored ? "La clave cambió. Ingresa la nueva." : "Usuario o clave incorrectos"); pass.setText(""); pass.requestFocus(); }
                else if (code == 403) error("Acceso bloqueado temporalmente. Intenta más tarde.");
                else error("No se pudo conectar (" + (code == 0 ? "sin respuesta" : "error " + code) + "). Revisa el wifi.");
            }
        });
    }

    void goMain() {
        // finish removes this screen, so Back from MainActivity does not return to the login form.
        Updater.leaving(this);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
