/*
 * A Robolectric run that seeds the legacy "rs_background" file from the "legacy" system property
 * and prints three views for comparison: what SecurePrefs.get returns, the raw
 * "rs_background_secure" file and what is left in the legacy file. It then calls clearLegacy.
 */
package online.talraren.mobile;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SecurePrefsExample {

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        var legacy = context.getSharedPreferences("rs_background", 0);
        // The split with limit 2 keeps any later '=' in the value, so "a=b=c" stores "b=c" under
        // "a". An empty property or a pair without '=' gives one element and is skipped.
        for (String pair : System.getProperty("legacy", "").split(",")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                legacy.edit().putString(keyValue[0], keyValue[1]).commit();
            }
        }
        System.out.println("secure: " + SecurePrefs.get(context).getAll());
        System.out.println("on disk: " + context.getSharedPreferences("rs_background_secure", 0).getAll());
        System.out.println("rs_background: " + legacy.getAll());
        SecurePrefs.clearLegacy(context);
    }
}
