package online.talraren.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.util.Map;
import java.util.Set;

/**
 * Безопасное хранение настроек ({@link EncryptedSharedPreferences}:
 * AES-256 GCM, ключ в Android Keystore).
 *
 * Однократная миграция: при первом запуске существующие значения плоского
 * файла {@code rs_background} переносятся в зашифрованное хранилище и
 * плоский файл очищается ({@link #MIGRATED_KEY}). Plaintext удаляется
 * ТОЛЬКО после commit() успешной миграции. Если
 * EncryptedSharedPreferences недоступен — мягкая деградация на обычные
 * общие настройки.
 */
public final class SecurePrefs {

    private static final String TAG = "SecurePrefs";
    private static final String SECURE_FILE = "rs_background_secure";
    private static final String LEGACY_FILE = "rs_background";
    private static final String MIGRATED_KEY = "secure_migrated_v1";

    private static volatile SharedPreferences prefs;

    private SecurePrefs() { }

    /** Единая точка доступа к настройкам. */
    public static SharedPreferences get(Context context) {
        // Double-checked locking depends on prefs being volatile. Only the first caller builds the
        // instance; later callers skip the lock.
        if (prefs == null) {
            synchronized (SecurePrefs.class) {
                if (prefs == null) {
                    // The application context keeps the cached instance from holding an Activity.
                    prefs = create(context.getApplicationContext());
                }
            }
        }
        return prefs;
    }

    @SuppressWarnings("deprecation")
    private static SharedPreferences create(Context context) {
        try {
            SharedPreferences encrypted = EncryptedSharedPreferences.create(
                    SECURE_FILE,
                    MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                    context,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            // После успешного создания ключ точно есть — если от прошлой
            // деградации остался plaintext-fallback, очищаем его.
            context.getSharedPreferences(
                    SECURE_FILE + "_fallback", Context.MODE_PRIVATE).edit().clear().apply();
            migrate(context, encrypted);
            return encrypted;
        } catch (Exception ex) {
            // The fallback stays cached for the whole process. The encrypted store is tried again
            // only after a restart.
            Log.e(TAG, "secure storage unavailable, using fallback", ex);
            // Отдельный файл, не пересекающийся с зашифрованным хранилищем.
            return context.getSharedPreferences(
                    SECURE_FILE + "_fallback", Context.MODE_PRIVATE);
        }
    }

    /**
     * Переносит plaintext-данные старого файла в зашифрованное хранилище
     * и лишь после успешной записи очищает плоский файл.
     */
    private static void migrate(Context context, SharedPreferences encrypted) {
        try {
            if (encrypted.getBoolean(MIGRATED_KEY, false)) {
                return; // миграция уже завершена
            }
            SharedPreferences legacy = context.getSharedPreferences(
                    LEGACY_FILE, Context.MODE_PRIVATE);
            Map<String, ?> all = legacy.getAll();
            if (all.isEmpty()) {
                // apply() is enough here. If the flag write is lost, the next run finds an empty
                // legacy file again and ends up at this same spot.
                encrypted.edit().putBoolean(MIGRATED_KEY, true).apply();
                return; // переносить нечего
            }
            SharedPreferences.Editor editor = encrypted.edit();
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (value instanceof String) {
                    editor.putString(key, (String) value);
                } else if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                } else if (value instanceof Integer) {
                    editor.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    editor.putLong(key, (Long) value);
                } else if (value instanceof Float) {
                    editor.putFloat(key, (Float) value);
                } else if (value instanceof Set) {
                    // SharedPreferences stores only string sets, so the unchecked cast holds.
                    // getAll() returns only the six types checked here.
                    editor.putStringSet(key, (Set<String>) value);
                }
            }
            // The flag goes into the same commit as the copied values, so a failed commit leaves
            // neither the data nor the flag, the plaintext file stays intact, and migration runs
            // again on the next launch.
            editor.putBoolean(MIGRATED_KEY, true);
            // commit() — синхронно: данные и флаг миграции уже на диске
            // ДО очистки плоского файла.
            if (editor.commit()) {
                legacy.edit().clear().apply();
                Log.i(TAG, "legacy prefs migrated: " + all.size());
            }
        } catch (Exception ex) {
            // A failure is only logged. The encrypted store is still returned without the flag, so
            // the next launch tries again.
            Log.e(TAG, "legacy prefs migration failed", ex);
        }
    }

    /**
     * Удаляет следы старого plaintext-хранилища.
     */
    public static void clearLegacy(Context context) {
        try {
            context.getSharedPreferences(LEGACY_FILE, Context.MODE_PRIVATE)
                    .edit().clear().apply();
        } catch (Exception ignored) {
            // best-effort
        }
    }
}
