/*
 * Gates locking and unlocking a chat's content behind the device screen lock, then encrypts or
 * decrypts it with an AES-GCM keystore key and reports the outcome to the host as JSON with state
 * "locked", "unlocked" or "error". authenticate checks the input, stores one pending request and
 * opens the system credential screen. result must then receive that screen's outcome to finish the
 * work.
 */
package com.solsavex.sunshot;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class ChatProtection {
    /**
     * Request code the credential screen is launched with, so its outcome can be told apart from
     * other activity results.
     */
    static final int REQUEST = 26;
    /**
     * Plaintext limit for locking is 2,097,152 characters. Values being unlocked hold Base64
     * ciphertext and may be up to 8,388,608 characters.
     */
    private static final int MAX_CHARS = 2*1024*1024;
    private static final String KEY_ALIAS = "sunshot-private-chats";
    private final MainActivity host;
    /**
     * Pending request state. A non-null chatId means one is in progress, so a second authenticate
     * is refused until result clears it.
     */
    private String chatId, payload;
    private boolean locking;

    ChatProtection(MainActivity host) { this.host = host; }

    /**
     * value is plaintext when lock is true, and the stored "iv:ciphertext" string when it is
     * false.
     */
    void authenticate(String id, boolean lock, String value) {
        if (chatId != null || !validId(id) || value == null ||
            value.length() > (lock ? MAX_CHARS : 8*1024*1024)) {
            fail(id, "This chat could not be protected. Try again.");
            return;
        }
        KeyguardManager km = host.getSystemService(KeyguardManager.class);
        if (km == null || !km.isDeviceSecure()) {
            fail(id, "Set a PIN, password or pattern in Android Settings first.");
            return;
        }
        Intent confirm = km.createConfirmDeviceCredentialIntent(
            lock ? "Lock chat" : "Unlock chat", "SunShot");
        if (confirm == null) {
            fail(id, "Android could not verify your screen lock.");
            return;
        }
        // State is stored only after every check passes, so a refused call leaves an earlier
        // pending request untouched.
        chatId = id;
        payload = value;
        locking = lock;
        try {
            host.startActivityForResult(confirm, REQUEST);
        } catch (RuntimeException e) {
            result(Activity.RESULT_CANCELED);
        }
    }

    /**
     * Requires lowercase letters and digits with exactly one hyphen between two non-empty parts.
     * "ab12-c3" passes; "Ab-1", "a-b-c" and "ab-" fail.
     */
    static boolean validId(String id) {
        return id != null && id.matches("[a-z0-9]+-[a-z0-9]+");
    }

    /**
     * Takes a snapshot of the pending state and clears it first, so a repeated callback finds
     * chatId null and returns without posting.
     */
    void result(int status) {
        String id = chatId, value = payload;
        boolean lock = locking;
        chatId = payload = null;
        if (id == null) return;
        if (status != Activity.RESULT_OK) {
            fail(id, "Screen lock verification cancelled.");
            return;
        }
        try {
            post(id, lock ? "locked" : "unlocked",
                 lock ? encrypt(id, value) : decrypt(id, value));
        } catch (Exception e) {
            fail(id, lock ? "Could not lock this chat. Try again."
                          : "Could not unlock this chat with this device\u2019s current screen lock.");
        }
    }

    /**
     * Returns the single shared key, creating it on first use. It works only for 30 seconds after
     * a credential confirmation, which is why encrypt and decrypt run right after the screen
     * succeeds.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(KEY_ALIAS)) return (SecretKey)store.getKey(KEY_ALIAS, null);
        KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setUserAuthenticationRequired(true)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE);
        // Android 11 and later take the window together with the allowed authenticator, here
        // device credential only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            spec.setUserAuthenticationParameters(30, KeyProperties.AUTH_DEVICE_CREDENTIAL);
        else spec.setUserAuthenticationValidityDurationSeconds(30);
        gen.init(spec.build());
        return gen.generateKey();
    }

    /**
     * Produces "Base64(IV):Base64(ciphertext+tag)". The cipher generates the IV because none is
     * supplied.
     */
    private String encrypt(String id, String value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        // The chat id is authenticated data, so a stored value decrypts only under the same id.
        cipher.updateAAD(id.getBytes(StandardCharsets.UTF_8));
        String encrypted = Base64.encodeToString(cipher.doFinal(
            value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" + encrypted;
    }

    private String decrypt(String id, String stored) throws Exception {
        // A limit of 2 keeps everything after the first colon as ciphertext. Base64 never contains
        // a colon, so the split is exact.
        String[] parts = stored.split(":", 2);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
            Base64.decode(parts[0], Base64.NO_WRAP)));
        cipher.updateAAD(id.getBytes(StandardCharsets.UTF_8));
        return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
            StandardCharsets.UTF_8);
    }

    private void fail(String id, String message) {
        post(id == null ? "" : id, "error", message);
    }

    private void post(String id, String state, String value) {
        // JSON or host failures are dropped, so reporting never throws back into the caller.
        try { host.post("chatProtection", new JSONObject().put("id", id).put("state", state).put("value", value).toString()); }
        catch (Exception ignored) {}
    }
}
