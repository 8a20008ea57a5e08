/*
 * Keeps one login token API per authority in the app-wide preferences, encrypted, and gives it
 * back on request. Storing runs on the IntentService worker thread, started with the intent from
 * newIntent; reading is a direct static call. Both paths share the keystore alias and the two
 * preference keys derived from the authority. decrypt can only succeed after onHandleIntent has
 * stored that authority's entries, since that run creates the RSA pair and writes both values.
 */
package welbemex.kurogo.login;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;
import android.util.Log;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import javax.security.auth.x500.X500Principal;

import welbemex.kurogo.application.AppSettings;
import welbemex.kurogo.fragment.FingerprintOptInDialog;

/**
 * Stores the login token API for quick sign-in below API 23, where the Android keystore only holds
 * RSA pairs: the token API is encrypted with a fresh AES key, which is encrypted with the keystore's
 * RSA public key. The IV and ciphertext go under the opt-in key
 * (FingerprintOptInDialog.appendHostToKey(authority)), the encrypted AES key under KEY_PREFIX + that
 * key.
 */
public class EncryptService extends IntentService {

    public static final String TAG = EncryptService.class.getSimpleName();
    /**
     * decrypt returns null unless both the entry under the opt-in key and the entry under this
     * prefix plus that key exist.
     */
    public static final String KEY_PREFIX = "_kgologin_wrapped_key_";

    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "welbemex.kurogo.login";
    private static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private static final String AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * CBC uses a one-block IV, and an AES block is 16 bytes; decrypt relies on the stored bytes
     * starting with exactly these 16 IV bytes.
     */
    private static final int IV_LENGTH = 16;
    private static final String EXTRA_AUTHORITY = "authority";
    private static final String EXTRA_LOGIN_TOKEN_API = "loginTokenAPI";

    public EncryptService() {
        super(TAG);
    }

    /**
     * onHandleIntent reads both extras back under the same names.
     */
    public static Intent newIntent(Context context, String authority, String loginTokenApi) {
        Intent intent = new Intent(context, EncryptService.class);
        intent.putExtra(EXTRA_AUTHORITY, authority);
        intent.putExtra(EXTRA_LOGIN_TOKEN_API, loginTokenApi);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String authority = intent.getStringExtra(EXTRA_AUTHORITY);
        String loginTokenApi = intent.getStringExtra(EXTRA_LOGIN_TOKEN_API);
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            // A 128-bit key is 16 bytes, which the RSA step then encrypts whole.
            keyGenerator.init(128);
            SecretKey secretKey = keyGenerator.generateKey();
            Cipher aes = Cipher.getInstance(AES_TRANSFORMATION);
            // No IV is passed, so the cipher makes its own, read back with getIV; encrypting the
            // same token twice gives different ciphertext.
            aes.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] encrypted = aes.doFinal(loginTokenApi.getBytes("UTF-8"));
            byte[] iv = aes.getIV();
            // Stored layout is IV then ciphertext: a 20-byte token pads to 32 bytes, so stored
            // holds 48 bytes.
            byte[] stored = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, stored, 0, iv.length);
            System.arraycopy(encrypted, 0, stored, iv.length, encrypted.length);

            Cipher rsa = Cipher.getInstance(RSA_TRANSFORMATION);
            // The first call creates the keystore RSA pair; later calls reuse it.
            rsa.init(Cipher.ENCRYPT_MODE, getOrCreatePublicKey(this));
            byte[] wrappedKey = rsa.doFinal(secretKey.getEncoded());

            String key = FingerprintOptInDialog.appendHostToKey(authority);
            // Both values go in one edit, so the data and its wrapped key are written together;
            // any exception, such as a null token, lands in the catch below and nothing is stored.
            AppSettings.getPreferences().edit()
                    .putString(key, Base64.encodeToString(stored, Base64.NO_WRAP))
                    .putString(KEY_PREFIX + key, Base64.encodeToString(wrappedKey, Base64.NO_WRAP))
                    .apply();
        } catch (Exception e) {
            Log.e(TAG, "Error storing login token API: " + e.toString());
        }
    }

    /**
     * Returns the stored login token API for the authority, decrypted, or null when none is stored
     * or it cannot be decrypted.
     */
    public static String decrypt(Context context, String authority) {
        SharedPreferences prefs = AppSettings.getPreferences();
        String key = FingerprintOptInDialog.appendHostToKey(authority);
        String stored = prefs.getString(key, null);
        String wrappedKey = prefs.getString(KEY_PREFIX + key, null);
        if (stored == null || wrappedKey == null) {
            Log.w(TAG, "no stored login token API for " + authority);
            return null;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
            keyStore.load(null);
            // Without the alias getKey gives null, init then throws, and the catch returns null.
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(KEY_ALIAS, null);
            Cipher rsa = Cipher.getInstance(RSA_TRANSFORMATION);
            rsa.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] secretKey = rsa.doFinal(Base64.decode(wrappedKey, Base64.NO_WRAP));

            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            Cipher aes = Cipher.getInstance(AES_TRANSFORMATION);
            // The first IV_LENGTH bytes are the IV and the rest is ciphertext: for 48 stored
            // bytes, bytes 16 to 47 are decrypted.
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secretKey, "AES"),
                    new IvParameterSpec(data, 0, IV_LENGTH));
            return new String(aes.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), "UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "Error reading login token API: " + e.toString());
            return null;
        }
    }

    private static PublicKey getOrCreatePublicKey(Context context) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
        keyStore.load(null);
        // Reusing the existing pair keeps keys wrapped earlier decryptable; a new pair under the
        // alias would leave them unreadable.
        if (keyStore.containsAlias(KEY_ALIAS)) {
            return keyStore.getCertificate(KEY_ALIAS).getPublicKey();
        }
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 30);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", KEYSTORE);
        // KeyPairGeneratorSpec needs a self-signed certificate, hence subject, serial number and a
        // validity of 30 years from now.
        generator.initialize(new KeyPairGeneratorSpec.Builder(context)
                .setAlias(KEY_ALIAS)
                .setSubject(new X500Principal("CN=" + KEY_ALIAS))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build());
        // The pair is kept in the Android keystore under KEY_ALIAS; only its public half is
        // returned.
        return generator.generateKeyPair().getPublic();
    }
}
