package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Opens the "laundry" preferences file in mode 0 (private) through the application context.
 */
public final class SettingsStore {
    public final SharedPreferences prefs;

    public SettingsStore(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences("laundry", 0);
    }

    public final String getBaseUrl() {
        return "https://" + getHost();
    }

    public final String getHost() {
        return this.prefs.getString("host", "");
    }

    public final String getOrCreateDeviceId() {
        SharedPreferences sharedPreferences = this.prefs;
        String string = sharedPreferences.getString("dev", "");
        if (!string.isEmpty()) {
            return string;
        }
        // The id is "a" followed by 24 hex digits, 25 characters in all. It is created once, and
        // later calls return the saved value.
        String strConcat = "a" + UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        sharedPreferences.edit().putString("dev", strConcat).apply();
        return strConcat;
    }

    public final String getPrinterMac() {
        return this.prefs.getString("p_mac", "");
    }

    public final String getPrinterMode() {
        return this.prefs.getString("p_mode", "none");
    }

    public final String getPrinterName() {
        return this.prefs.getString("p_name", "");
    }

    public final int getPrinterThreshold() {
        // Defaults: mode "none", threshold 170, and the name and MAC are empty.
        return this.prefs.getInt("p_thr", 170);
    }

    public final String getSeed(String str) {
        SharedPreferences sharedPreferences = this.prefs;
        String string = sharedPreferences.getString("seed@" + str, "");
        // The current host may still have its seed under the older single-site key
        return (string.isEmpty() && str.equals(getHost())) ? sharedPreferences.getString("seed", "") : string;
    }

    public final ArrayList<String[]> getSites() {
        SharedPreferences sharedPreferences = this.prefs;
        ArrayList<String[]> arrayList = new ArrayList<>();
        try {
            // On malformed JSON, entries parsed before the error are kept and the rest are
            // dropped. A missing "h" or "u" becomes "".
            JSONArray jsonArray = new JSONArray(sharedPreferences.getString("sites", "[]"));
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                arrayList.add(new String[]{jsonObject.optString("h"), jsonObject.optString("u")});
            }
        } catch (Exception e) {
        }
        // Make sure the current host is listed first if it is missing
        String host = getHost();
        Iterator it = arrayList.iterator();
        boolean found = false;
        while (it.hasNext()) {
            if (((String[]) it.next())[0].equals(host)) {
                found = true;
            }
        }
        if (!found && !host.isEmpty()) {
            // An empty host is never added. The inserted entry uses the saved "user" value.
            arrayList.add(0, new String[]{host, sharedPreferences.getString("user", "")});
        }
        return arrayList;
    }

    public final void savePrinterSettings(String str, String str2, int i, String str3, String str4, int i2, int i3, int i4, boolean z, int i5) {
        // Copies are clamped to 1..3, so 0 becomes 1 and 5 becomes 3. Every other value is stored
        // as given.
        this.prefs.edit().putString("p_mode", str).putString("p_ip", str2).putInt("p_port", i).putString("p_mac", str3).putString("p_name", str4).putInt("p_width", i2).putInt("p_feed", i3).putInt("p_thr", i4).putBoolean("p_silent", z).putInt("p_copies", Math.max(1, Math.min(3, i5))).apply();
    }

    public final void setLoggedIn(boolean z) {
        this.prefs.edit().putBoolean("in", z).apply();
    }
}
