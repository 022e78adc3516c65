/*
 * Encrypts and decrypts short strings with AES-GCM so they can be stored at rest. enc first tries
 * an AndroidKeyStore key (skipped on Amazon devices), then a 256-bit software key kept in
 * SharedPreferences, and returns the first result that decrypts back to the input. dec picks the
 * key from the prefix: "2:" for the keystore, "s2:" for software, and no prefix for a keystore
 * value with the IV at the start. Every failure ends as "". app must be set before the software
 * key is used; otherwise that path falls into the catch blocks.
 */
package com.alnolor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// Cifrado at-rest de las credenciales.
//  - Cada cifrado se auto-prueba (cifrar -> descifrar igual); si el keystore
//    falla se cae a la clave por software, y si ambos fallan se devuelve "".
//  - Formatos: "2:"=AndroidKeyStore GCM · "s2:"=AES/GCM por software con clave
//    en SharedPreferences · sin prefijo=keystore GCM con IV de 12 o 16 bytes al inicio.
final class Crypto {
    private Crypto() {}
    /**
     * Keystore entry used by both enc and dec; a different alias would make "2:" and unprefixed
     * values unreadable.
     */
    private static final String ALIAS = "tvapp-line";

    static Context app;

    /**
     * Created on first use as 32 random bytes (AES-256), stored as base64 in the "tvk" preferences
     * and reused after that.
     */
    private static SecretKey softKey() {
        SharedPreferences sp = app.getSharedPreferences("tvk", Context.MODE_PRIVATE);
        String b64 = sp.getString("k", "");
        if (b64.isEmpty()) {
            byte[] raw = new byte[32];
            new java.security.SecureRandom().nextBytes(raw);
            b64 = Base64.encodeToString(raw, Base64.NO_WRAP);
            // The key has to be on disk before any ciphertext made with it is stored, or that
            // ciphertext could never be decrypted later.
            sp.edit().putString("k", b64).commit(); // escritura síncrona
        }
        return new SecretKeySpec(Base64.decode(b64, Base64.NO_WRAP), "AES");
    }

    /**
     * Reuses the existing entry if there is one; otherwise it generates a GCM, no-padding, 256-bit
     * key that stays inside AndroidKeyStore.
     */
    private static SecretKey storeKey() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (ks.containsAlias(ALIAS))
            return ((KeyStore.SecretKeyEntry) ks.getEntry(ALIAS, null)).getSecretKey();
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        kg.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build());
        return kg.generateKey();
    }

    // Salida: prefijo + base64(largoIV | IV | texto cifrado).
    private static String encWith(SecretKey key, boolean hw, String s) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // For a keystore key no IV is passed and the cipher generates one; the software path
        // supplies its own random 12-byte IV.
        if (hw) c.init(Cipher.ENCRYPT_MODE, key);
        else {
            byte[] iv = new byte[12];
            new java.security.SecureRandom().nextBytes(iv);
            c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        }
        // Example layout: a 12-byte IV and a 5-byte input give ct of 21 bytes (5 plus the 16-byte
        // tag), o of 34 bytes, and o[0] = 12.
        byte[] iv = c.getIV(), ct = c.doFinal(s.getBytes(StandardCharsets.UTF_8));
        byte[] o = new byte[1 + iv.length + ct.length];
        o[0] = (byte) iv.length;
        System.arraycopy(iv, 0, o, 1, iv.length);
        System.arraycopy(ct, 0, o, 1 + iv.length, ct.length);
        return (hw ? "2:" : "s2:") + Base64.encodeToString(o, Base64.NO_WRAP);
    }

    /**
     * The tag is 128 bits; a wrong key or altered data makes doFinal throw, and callers turn that
     * into "" or a fallback.
     */
    private static String decWith(SecretKey key, byte[] data, int ivOfs, int ivLen) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, ivOfs, ivLen));
        return new String(c.doFinal(data, ivOfs + ivLen, data.length - ivOfs - ivLen),
                StandardCharsets.UTF_8);
    }

    static String enc(String s) {
        String man = Build.MANUFACTURER;
        boolean amz = man!=null && man.toLowerCase(Locale.ROOT).contains("amazon"); // en Amazon no se usa el keystore
        if (!amz) try {
            String e = encWith(storeKey(), true, s);
            // If the keystore result does not round-trip, the method falls through to the software
            // key instead of returning it.
            if (s.equals(dec(e))) return e;
        } catch (Throwable ignored) {}
        try {
            String e = encWith(softKey(), false, s);
            if (s.equals(dec(e))) return e;
        } catch (Throwable ignored) {}
        return ""; // criptografía rota: no se guarda en claro
    }

    static String dec(String s) {
        // Null or empty input returns "" without loading any key.
        if (s == null || s.isEmpty()) return "";
        try {
            if (s.startsWith("2:") || s.startsWith("s2:")) {
                // "s2:" does not start with "2:", so the two prefixes never match the same value.
                boolean hw = s.startsWith("2:");
                byte[] data = Base64.decode(s.substring(hw ? 2 : 3), Base64.NO_WRAP);
                // The & 0xFF reads the length byte as unsigned; the IV starts right after it at
                // offset 1.
                return decWith(hw ? storeKey() : softKey(), data, 1, data[0] & 0xFF);
            }
            // sin prefijo: clave del keystore, IV de 12 y si falla de 16
            byte[] data = Base64.decode(s, Base64.NO_WRAP);
            SecretKey key = storeKey();
            try { return decWith(key, data, 0, 12); }
            catch (Throwable ignored1) { return decWith(key, data, 0, 16); }
        } catch (Throwable e) { return ""; } // ilegible: obliga a re-ingresar
    }
}
