/*
 * Tests SecurePrefs against Robolectric shared preferences. They check that legacy entries of
 * every type migrate once into an encrypted file and are removed, that the instance is cached,
 * that writes go to the fallback file when the encrypted file cannot be read, and that clearLegacy
 * empties the legacy file.
 */
package online.talraren.mobile;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.util.Set;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class SecurePrefsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences legacy = file("rs_background");
    private final SharedPreferences fallback = file("rs_background_secure_fallback");

    private SharedPreferences file(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Before
    public void resetCache() throws Exception {
        // set(null, null) clears a static field, so each test, and each later get(), builds a new
        // instance and runs creation and migration again instead of reusing a cached one.
        Field prefs = SecurePrefs.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        prefs.set(null, null);
    }

    @Test
    public void migratesAllTypesEncrypted() {
        legacy.edit().putString("user", "alice").putInt("count", 3).putLong("since", 7L)
                .putFloat("scale", 1.5f).putBoolean("dark", true)
                .putStringSet("tags", Set.of("news")).commit();
        fallback.edit().putString("stale", "x").commit();
        // The snapshot is taken before get() because migration empties the legacy file.
        Set<?> before = legacy.getAll().entrySet();

        SharedPreferences prefs = SecurePrefs.get(context);

        assertSame(prefs, SecurePrefs.get(context));
        assertTrue(prefs.getAll().entrySet().containsAll(before));
        assertTrue(legacy.getAll().isEmpty() && fallback.getAll().isEmpty());
        assertFalse(file("rs_background_secure").getAll().toString().contains("alice"));
    }

    @Test
    public void migratesOnlyOnce() throws Exception {
        // A first get() with an empty legacy file still sets the flag, so data added later and a
        // rebuilt instance are not migrated.
        assertTrue(SecurePrefs.get(context).getBoolean("secure_migrated_v1", false));
        legacy.edit().putString("user", "alice").commit();
        resetCache();

        assertFalse(SecurePrefs.get(context).contains("user"));
    }

    @Test
    public void fallsBackWhenUnreadable() throws Exception {
        SecurePrefs.get(context);
        resetCache();
        SharedPreferences raw = file("rs_background_secure");
        // Every stored entry is overwritten with text that is not a valid sealed value, so the
        // next get() cannot open the encrypted store and must write to the fallback file.
        raw.getAll().keySet().forEach(key -> raw.edit().putString(key, "garbage").commit());

        SecurePrefs.get(context).edit().putString("user", "bob").commit();

        assertEquals("bob", fallback.getString("user", null));
    }

    @Test
    public void clearLegacyEmptiesFile() {
        legacy.edit().putString("user", "alice").commit();

        SecurePrefs.clearLegacy(context);

        assertTrue(legacy.getAll().isEmpty());
    }
}
