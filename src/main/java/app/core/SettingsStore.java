/*
 * Keeps one preferences file for the current host and its base URL, a generated device id, seeds
 * per host, the saved sites list, printer settings and the logged-in flag. Writes go through
 * apply(), which updates the in-memory values at once and saves to disk in the background, so a
 * read made right after a write through this store sees the new value.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Opens the private "laundry" preferences file through the application context.
 */
public final class SettingsStore {
    public final SharedPreferences prefs;

    public SettingsStore(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences("laundry", Context.MODE_PRIVATE);
    }

    public final String getBaseUrl() {
        return "https://" + getHost();
    }

    public final String getHost() {
        return this.prefs.getString("host", "");
    }

    public final String getOrCreateDeviceId() {
        String saved = this.prefs.getString("dev", "");
        if (!saved.isEmpty()) {
            return saved;
        }
        // The id is "a" followed by the first 24 hex digits of a random UUID with its dashes
        // removed, 25 characters in all. It is stored on first use, so later calls return the same
        // id.
        String id = "a" + UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        this.prefs.edit().putString("dev", id).apply();
        return id;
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
        return this.prefs.getInt("p_thr", 170);
    }

    public final String getSeed(String host) {
        String seed = this.prefs.getString("seed@" + host, "");
        // The current host may still have its seed under the older single-site key
        return (seed.isEmpty() && host.equals(getHost())) ? this.prefs.getString("seed", "") : seed;
    }

    public final ArrayList<String[]> getSites() {
        ArrayList<String[]> arrayList = new ArrayList<>();
        try {
            // Entries are objects with "h" for the host and "u" for the user. A missing field
            // reads as "". A parse error keeps the entries read so far and drops the rest.
            JSONArray jsonArray = new JSONArray(this.prefs.getString("sites", "[]"));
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
        // The current host is added at index 0 only when no entry has it, using the saved "user".
        // A host already in the list keeps its position, and an empty host is never added.
        if (!found && !host.isEmpty()) {
            arrayList.add(0, new String[]{host, this.prefs.getString("user", "")});
        }
        return arrayList;
    }

    public final void savePrinterSettings(String mode, String ip, int port, String mac, String name, int width, int feed, int threshold, boolean silent, int copies) {
        // The copies value is clamped to between 1 and 3, so 0 is saved as 1 and 5 as 3. The other
        // values are stored as given.
        this.prefs.edit().putString("p_mode", mode).putString("p_ip", ip).putInt("p_port", port).putString("p_mac", mac).putString("p_name", name).putInt("p_width", width).putInt("p_feed", feed).putInt("p_thr", threshold).putBoolean("p_silent", silent).putInt("p_copies", Math.max(1, Math.min(3, copies))).apply();
    }

    public final void setLoggedIn(boolean loggedIn) {
        this.prefs.edit().putBoolean("in", loggedIn).apply();
    }
}
