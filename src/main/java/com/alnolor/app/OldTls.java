/*
 * On Android 9 and older, adds four certificate roots bundled as raw resources to the TLS trust
 * check, and makes this the default for every HttpsURLConnection. The bundled roots go into a new
 * in-memory key store, which backs one trust manager. A second trust manager uses the system
 * store. A combined manager asks the system first and the bundled roots only when the system
 * rejects a chain. Any failure while building this leaves the platform default untouched.
 */
package com.alnolor.app;

import android.content.Context;
import android.os.Build;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** Web certificates for older Android (up to 9, sdk 28): the roots bundled in the app
 *  (ISRG / Let's Encrypt and Sectigo) are trusted on top of the system trust store. */
final class OldTls {
    private OldTls() {}

    static void install(Context ctx) {
        // From sdk 29 on, the method returns at once and changes nothing.
        if (Build.VERSION.SDK_INT >= 29) return;
        try {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null gives an empty key store, so it holds only the bundled roots added
            // below.
            ks.load(null, null);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            int[] roots = {
                    R.raw.isrg_root_x1, R.raw.isrg_root_x2, // Let's Encrypt
                    R.raw.usertrust_rsa, R.raw.sectigo_r46  // Sectigo
            };
            for (int i = 0; i < roots.length; i++) {
                InputStream in = ctx.getResources().openRawResource(roots[i]);
                // Each root gets its own alias, raiz0 to raiz3, so no entry overwrites another.
                ks.setCertificateEntry("raiz" + i, cf.generateCertificate(in));
                in.close();
            }
            TrustManagerFactory ext = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            ext.init(ks);
            TrustManagerFactory sys = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store makes the factory use the system's own trust store.
            sys.init((KeyStore) null);
            final X509TrustManager tmSys = first(sys.getTrustManagers());
            final X509TrustManager tmExt = first(ext.getTrustManagers());
            X509TrustManager combined = new X509TrustManager() {
                @Override public void checkClientTrusted(X509Certificate[] c, String a)
                        throws CertificateException { tmSys.checkClientTrusted(c, a); }
                @Override public void checkServerTrusted(X509Certificate[] c, String a)
                        throws CertificateException {
                    // The system check runs first; the bundled roots are only consulted when it
                    // throws. Client checks go to the system only.
                    try { tmSys.checkServerTrusted(c, a); }
                    catch (CertificateException e) { tmExt.checkServerTrusted(c, a); } // fallback
                }
                @Override public X509Certificate[] getAcceptedIssuers() {
                    // The accepted issuers are the system list followed by the bundled list,
                    // joined in one new array.
                    X509Certificate[] a1 = tmSys.getAcceptedIssuers();
                    X509Certificate[] a2 = tmExt.getAcceptedIssuers();
                    X509Certificate[] out = new X509Certificate[a1.length + a2.length];
                    System.arraycopy(a1, 0, out, 0, a1.length);
                    System.arraycopy(a2, 0, out, a1.length, a2.length);
                    return out;
                }
            };
            SSLContext ssl = SSLContext.getInstance("TLS");
            // Null key managers and a null random source leave both at their defaults; only trust
            // is replaced.
            ssl.init(null, new TrustManager[]{combined}, null);
            // Applies to every HttpsURLConnection.
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        } catch (Exception ignored) {
            // on failure the system default stays
        }
    }

    private static X509TrustManager first(TrustManager[] tms) {
        // The first X509 trust manager is used. If there is none, the exception reaches install's
        // catch and the default stays.
        for (TrustManager tm : tms) if (tm instanceof X509TrustManager) return (X509TrustManager) tm;
        throw new IllegalStateException("sin TrustManager");
    }
}
