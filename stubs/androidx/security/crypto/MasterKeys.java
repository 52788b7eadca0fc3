/*
 * Stand-in for androidx.security.crypto.MasterKeys (no registry here serves it). With no Android
 * Keystore here, the keys live in this class for the life of the process.
 */
package androidx.security.crypto;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.*;

public final class MasterKeys {

    public static final KeyGenParameterSpec AES256_GCM_SPEC = new KeyGenParameterSpec.Builder(
            "master_key", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build();

    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public static String getOrCreate(KeyGenParameterSpec spec) throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(spec.getKeySize());
        KEYS.putIfAbsent(spec.getKeystoreAlias(), generator.generateKey());
        return spec.getKeystoreAlias();
    }
}
