/*
 * Stand-in for androidx.security.crypto.EncryptedSharedPreferences (no registry here serves it): all
 * values are one map, sealed by the JDK's AES/GCM under the master key into one entry of the file.
 */
package androidx.security.crypto;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.*;
import java.security.*;
import java.util.*;

import javax.crypto.*;
import javax.crypto.spec.GCMParameterSpec;

public final class EncryptedSharedPreferences implements SharedPreferences {

    public enum PrefKeyEncryptionScheme { AES256_SIV }
    public enum PrefValueEncryptionScheme { AES256_GCM }

    private SharedPreferences file;
    private String alias;
    private volatile Map<String, Object> values = new HashMap<>();

    /**
     * This stub ignores both scheme arguments and seals the whole map as one AES/GCM entry under
     * the alias key. The library instead encrypts each key and value as its own entry.
     */
    @SuppressWarnings("unchecked")
    public static SharedPreferences create(String fileName, String masterKeyAlias, Context context,
            PrefKeyEncryptionScheme keyScheme, PrefValueEncryptionScheme valueScheme)
            throws GeneralSecurityException, IOException, ClassNotFoundException {
        EncryptedSharedPreferences prefs = new EncryptedSharedPreferences();
        prefs.file = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        prefs.alias = masterKeyAlias;
        String sealed = prefs.file.getString(masterKeyAlias, null);
        if (sealed != null) {
            byte[] data = Base64.getDecoder().decode(sealed);
            byte[] plain = prefs.cipher(Cipher.DECRYPT_MODE, data).doFinal(data, 12, data.length - 12);
            prefs.values = (Map<String, Object>) new ObjectInputStream(
                    new ByteArrayInputStream(plain)).readObject();
        }
        return prefs;
    }

    private Cipher cipher(int mode, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, MasterKeys.KEYS.get(alias), new GCMParameterSpec(128, data, 0, 12));
        return cipher;
    }

    /** clear() goes first, then the changes; null drops a key. */
    private synchronized boolean write(boolean clear, Map<String, Object> changes) {
        Map<String, Object> next = clear ? new HashMap<>() : new HashMap<>(values);
        next.putAll(changes);
        next.values().removeAll(Collections.singleton(null));
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.writeBytes(iv);
        try (ObjectOutputStream out = new ObjectOutputStream(
                new CipherOutputStream(bytes, cipher(Cipher.ENCRYPT_MODE, iv)))) {
            out.writeObject(next);
        } catch (GeneralSecurityException | IOException ex) {
            return false;
        }
        boolean saved = file.edit()
                .putString(alias, Base64.getEncoder().encodeToString(bytes.toByteArray())).commit();
        if (saved) {
            values = next;
        }
        return saved;
    }

    @SuppressWarnings("unchecked")
    private <T> T read(String key, T defValue) {
        return (T) values.getOrDefault(key, defValue);
    }

    public Map<String, ?> getAll() { return new HashMap<>(values); }
    public String getString(String key, String defValue) { return read(key, defValue); }
    public Set<String> getStringSet(String key, Set<String> defValues) { return read(key, defValues); }
    public int getInt(String key, int defValue) { return read(key, defValue); }
    public long getLong(String key, long defValue) { return read(key, defValue); }
    public float getFloat(String key, float defValue) { return read(key, defValue); }
    public boolean getBoolean(String key, boolean defValue) { return read(key, defValue); }
    public boolean contains(String key) { return values.containsKey(key); }
    public SharedPreferences.Editor edit() { return new Editor(); }

    /**
     * Registering a listener throws in this stub, unlike the library, which keeps listeners and
     * notifies them of changes.
     */
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) {
        throw new UnsupportedOperationException();
    }

    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) {
        throw new UnsupportedOperationException();
    }

    private final class Editor implements SharedPreferences.Editor {
        private final Map<String, Object> changes = new HashMap<>();
        private boolean clear;

        private Editor put(String key, Object value) {
            changes.put(key, value);
            return this;
        }

        public Editor putString(String key, String value) { return put(key, value); }
        public Editor putStringSet(String key, Set<String> values) { return put(key, values); }
        public Editor putInt(String key, int value) { return put(key, value); }
        public Editor putLong(String key, long value) { return put(key, value); }
        public Editor putFloat(String key, float value) { return put(key, value); }
        public Editor putBoolean(String key, boolean value) { return put(key, value); }
        public Editor remove(String key) { return put(key, null); }

        public Editor clear() {
            clear = true;
            return this;
        }

        public boolean commit() { return write(clear, changes); }
        /**
         * apply() writes synchronously in this stub, unlike the library, where apply() writes to
         * disk asynchronously.
         */
        public void apply() { commit(); }
    }
}
