/*
 * Stores a per-account delete counter as one JSON object that maps account ids to integers, kept
 * in the default shared preferences under PrefKey.ACCOUNT_DELETE_COUNT_MAP, and reads two fixed
 * settings. Each counter method reads the whole string through getStringPref, parses it with Gson
 * into a HashMap, changes one entry and writes the whole map back through setStringPref. A null
 * context falls back to the application context.
 */
package app.localauth;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.HashMap;

import oracle.idm.mobile.authenticator.OMAApplication;
import oracle.idm.mobile.authenticator.util.PrefKey;
import com.google.gson.reflect.TypeToken;


public class AccountPrefs {


    /**
     * Drops the account's entry. A write happens only when the key is present, so an unknown
     * account or an empty stored string leaves the preference untouched.
     */
    public static void removeDeleteCount(Context context, String accountId) {
        PrefKey key = PrefKey.ACCOUNT_DELETE_COUNT_MAP;
        String deleteCountJson = getStringPref(context, key);
        Gson gson = new Gson();
        HashMap<String, Integer> deleteCountMap = null;
        if (TextUtils.isEmpty(deleteCountJson)) {
            deleteCountMap = new HashMap<>();
        } else {
            deleteCountMap = gson.fromJson(deleteCountJson, new TypeToken<HashMap<String, Integer>>() {
            }.getType());
        }
        // The null check covers Gson returning null, for example when the stored text is the JSON
        // literal null.
        if (deleteCountMap != null && deleteCountMap.containsKey(accountId)) {
            deleteCountMap.remove(accountId);
            String deleteCountUpdatedJson = gson.toJson(deleteCountMap);
            setStringPref(context, key, deleteCountUpdatedJson);
        }
    }

    /**
     * Returns 0 when nothing is stored or the account has no entry. For example, with {"a":2}
     * stored, "a" gives 2 and "b" gives 0.
     */
    public static int getDeleteCount(Context context, String accountId) {
        int count = 0;
        Gson gson = new Gson();
        String deleteCountJson = AccountPrefs.getStringPref(context,
                PrefKey.ACCOUNT_DELETE_COUNT_MAP);
        if (TextUtils.isEmpty(deleteCountJson)) {
            return count;
        }

        HashMap<String, Integer> deleteCountMap = gson.fromJson(deleteCountJson, new TypeToken<HashMap<String, Integer>>() {
        }.getType());
        if (deleteCountMap != null && deleteCountMap.get(accountId) != null) {
            count = deleteCountMap.get(accountId);
        }

        return count;

    }

    /**
     * Reads the literal key "enrollmentType" directly rather than through PrefKey, and falls back
     * to "qr_and_manual" when it was never set.
     */
    public static String getEnrollmentType() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(OMAApplication
                .getInstance()
                .getApplicationContext());
        return pref.getString("enrollmentType", "qr_and_manual");
    }


    /**
     * Returns null when the key was never set, which the counter methods treat as an empty map.
     */
    public static String getStringPref(Context context, PrefKey key) {
        if (context == null) {
            context = OMAApplication.getInstance().getApplicationContext();
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(key.toString(), null);
    }

    public static boolean isFooterHidden() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(OMAApplication
                .getInstance()
                .getApplicationContext());
        // Defaults to false when the setting was never written.
        return pref.getBoolean("hideFooter", false);
    }

    public static void setStringPref(Context context, PrefKey key, String value) {
        if (context == null) {
            context = OMAApplication.getInstance().getApplicationContext();
        }
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = pref.edit();
        // A null value removes the key, so a later getStringPref returns null. apply() updates the
        // in-memory preferences at once and writes to disk asynchronously.
        if (value != null) {
            edit.putString(key.toString(), value);
        } else {
            edit.remove(key.toString());
        }
        edit.apply();
    }

    /**
     * Raises the account's counter by one and caps it at 3. An absent account becomes 1, a 2
     * becomes 3, and a 3 stays 3 with no write.
     */
    public static void incrementDeleteCount(Context context, String accountId) {
        PrefKey key = PrefKey.ACCOUNT_DELETE_COUNT_MAP;
        String deleteCountJson = getStringPref(context, key);
        Gson gson = new Gson();
        HashMap<String, Integer> deleteCountMap = null;
        if (TextUtils.isEmpty(deleteCountJson)) {
            deleteCountMap = new HashMap<>();
        } else {
            deleteCountMap = gson.fromJson(deleteCountJson, new TypeToken<HashMap<String, Integer>>() {
            }.getType());
        }
        int count = 0;

        // If parsing yields null, a fresh map is used and count stays 0, so the account is stored
        // as 1.
        if (deleteCountMap == null) {
            deleteCountMap = new HashMap<>();
        } else {
            if (deleteCountMap.containsKey(accountId)) {
                count = deleteCountMap.get(accountId);
                // The stop applies only at exactly 3. Returning here skips both the put and the
                // write.
                if (count == 3) {
                    return;
                }
            }
        }
        count = count + 1;

        deleteCountMap.put(accountId, count);
        String deleteCountUpdatedJson = gson.toJson(deleteCountMap);

        setStringPref(context, key, deleteCountUpdatedJson);
    }
}
