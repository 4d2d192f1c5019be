/*
 * Stores SIP account settings in a private SharedPreferences file and encrypts the password with
 * an AES-GCM key held in the Android Keystore. save encrypts the password and writes it, with its
 * IV, beside the plain settings. getPassword reverses this with the same key, and the other
 * getters return stored values or defaults. The key is created on first use and reused under one
 * alias.
 */
package mx.dralavel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class PAccessSecureStore {

    private static final String STORE = "paccess_voip";
    private static final String ALIAS = "paccess_voip_key";

    /**
     * Returns the existing key under ALIAS, or generates a new AES key restricted to GCM without
     * padding, for both encryption and decryption.
     */
    private static SecretKey getKey() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);

        if (ks.containsAlias(ALIAS)) {
            KeyStore.SecretKeyEntry entry =
                    (KeyStore.SecretKeyEntry) ks.getEntry(ALIAS, null);

            return entry.getSecretKey();
        }

        KeyGenerator keyGenerator =
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build();

        keyGenerator.init(spec);

        return keyGenerator.generateKey();
    }

    public static void save(
            Context context,
            String server,
            int port,
            String transport,
            String stun,
            String username,
            String password
    ) throws Exception {

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher generates one; it has to be saved because decryption
        // needs the same IV.
        cipher.init(Cipher.ENCRYPT_MODE, getKey());

        // A null password throws NullPointerException here, before anything is written.
        byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));

        // A null stun is stored as empty; apply writes to disk in the background, but the getters
        // in this process see the new values at once.
        prefs(context).edit()
                .putString("server", server)
                .putInt("port", port)
                .putString("transport", transport)
                .putString("stun", stun == null ? "" : stun)
                .putString("username", username)
                .putString("password", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    public static String getServer(Context context) {
        return prefs(context).getString("server", "");
    }

    public static int getPort(Context context) {
        // With nothing saved, the port is 5061 and the transport TLS.
        return prefs(context).getInt("port", 5061);
    }

    public static String getTransport(Context context) {
        return prefs(context).getString("transport", "TLS");
    }

    public static String getStun(Context context) {
        return prefs(context).getString("stun", "");
    }

    public static String getUsername(Context context) {
        return prefs(context).getString("username", "");
    }

    public static String getPassword(Context context) throws Exception {
        SharedPreferences sp = prefs(context);

        String cipherText = sp.getString("password", "");
        String iv = sp.getString("iv", "");

        // If nothing was saved, or the store was cleared, this returns an empty password instead
        // of an error.
        if (cipherText.isEmpty() || iv.isEmpty()) {
            return "";
        }

        byte[] encrypted = Base64.decode(cipherText, Base64.NO_WRAP);
        byte[] ivBytes = Base64.decode(iv, Base64.NO_WRAP);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Uses a 128-bit tag; doFinal throws when the ciphertext, IV or key no longer match, for
        // example after the key was replaced.
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(128, ivBytes));

        byte[] plain = cipher.doFinal(encrypted);

        return new String(plain, StandardCharsets.UTF_8);
    }

    /**
     * Removes every stored value but keeps the keystore key for later saves.
     */
    public static void clear(Context context) {
        prefs(context).edit().clear().apply();
    }
}
