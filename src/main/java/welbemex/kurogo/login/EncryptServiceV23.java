/*
 * Runs as a background intent service that encrypts a login token API string with an AES-GCM key
 * from the Android keystore and saves the ciphertext and IV as Base64 strings in the app
 * preferences. newIntent packs the two extras that onHandleIntent reads. onHandleIntent creates
 * the key on first use through getOrCreateKey. decrypt only looks up the existing key and needs
 * both preference entries from the same write, since the IV must match the ciphertext.
 */
package welbemex.kurogo.login;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import welbemex.kurogo.application.AppSettings;
import welbemex.kurogo.fragment.FingerprintOptInDialog;

/**
 * Stores the login token API for quick sign-in on API 23 and up: encrypts it with an AES key kept
 * in the Android keystore and writes the ciphertext under the opt-in key
 * (FingerprintOptInDialog.appendHostToKey(authority)) and the GCM IV under KEY_PREFIX + that key.
 * The key needs no user authentication per use; the fingerprint or device credential check
 * happens before the stored value is read.
 */
@TargetApi(Build.VERSION_CODES.M)
public class EncryptServiceV23 extends IntentService {

    public static final String TAG = EncryptServiceV23.class.getSimpleName();
    /**
     * Keeps the IV entry apart from the ciphertext entry, which is stored under the bare opt-in
     * key in the same preferences.
     */
    public static final String KEY_PREFIX = "_kgologin_iv_";

    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "welbemex.kurogo.login.v23";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * Tag length in bits that decrypt passes to GCMParameterSpec; it must agree with the tag
     * produced when encrypting.
     */
    private static final int TAG_LENGTH = 128;
    private static final String EXTRA_AUTHORITY = "authority";
    private static final String EXTRA_LOGIN_TOKEN_API = "loginTokenAPI";

    public EncryptServiceV23() {
        super(TAG);
    }

    public static Intent newIntent(Context context, String authority, String loginTokenApi) {
        Intent intent = new Intent(context, EncryptServiceV23.class);
        intent.putExtra(EXTRA_AUTHORITY, authority);
        intent.putExtra(EXTRA_LOGIN_TOKEN_API, loginTokenApi);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent has no extras to store, so nothing is written.
        if (intent == null) {
            return;
        }
        String authority = intent.getStringExtra(EXTRA_AUTHORITY);
        String loginTokenApi = intent.getStringExtra(EXTRA_LOGIN_TOKEN_API);
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // No IV is passed in, so the keystore cipher chooses a fresh one for each encryption;
            // that is why getIV() is read afterwards and saved next to the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
            // A missing token extra makes getBytes throw a NullPointerException, which the catch
            // below logs, and nothing is stored.
            byte[] encrypted = cipher.doFinal(loginTokenApi.getBytes(StandardCharsets.UTF_8));

            String key = FingerprintOptInDialog.appendHostToKey(authority);
            // Ciphertext and IV go into one editor so they are applied together; apply writes
            // asynchronously.
            AppSettings.getPreferences().edit()
                    .putString(key, Base64.encodeToString(encrypted, Base64.NO_WRAP))
                    .putString(KEY_PREFIX + key, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .apply();
        } catch (Exception e) {
            Log.e(TAG, "Error storing login token API: " + e.toString());
        }
    }

    /**
     * Returns the stored login token API for the authority, decrypted, or null when none is stored
     * or it cannot be decrypted.
     */
    public static String decrypt(String authority) {
        SharedPreferences prefs = AppSettings.getPreferences();
        String key = FingerprintOptInDialog.appendHostToKey(authority);
        String encrypted = prefs.getString(key, null);
        String iv = prefs.getString(KEY_PREFIX + key, null);
        // Without both entries the ciphertext cannot be decrypted, so a half-written pair counts
        // as nothing stored.
        if (encrypted == null || iv == null) {
            Log.w(TAG, "no stored login token API for " + authority);
            return null;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
            keyStore.load(null);
            // When the alias was never created, getKey returns null and the init below fails into
            // the catch, giving null.
            SecretKey secretKey = (SecretKey) keyStore.getKey(KEY_ALIAS, null);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey,
                    new GCMParameterSpec(TAG_LENGTH, Base64.decode(iv, Base64.NO_WRAP)));
            // A mismatched IV, altered ciphertext or regenerated key fails the GCM tag check in
            // doFinal, so the result is null rather than garbled text.
            return new String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "Error reading login token API: " + e.toString());
            return null;
        }
    }

    private static SecretKey getOrCreateKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
        keyStore.load(null);
        // Reusing the existing key keeps values stored earlier decryptable; generating under the
        // same alias would replace it.
        if (keyStore.containsAlias(KEY_ALIAS)) {
            return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
        // The block mode and padding set here must match TRANSFORMATION, or the keystore rejects
        // the cipher init.
        keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return keyGenerator.generateKey();
    }
}
