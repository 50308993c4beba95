/*
 * Static helpers that keep platform calls in one place. They cover permission checks and requests
 * for MainActivity and PrinterActivity, keystore key-spec setup, notification-manager lookup and
 * StaticLayout text direction. Each check returns the platform grant result,
 * PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED, and each request passes a fixed request
 * code to the activity.
 */
package app.core;

import android.app.NotificationManager;
import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;

import net.ixreren.laundry.MainActivity;
import net.ixreren.laundry.PrinterActivity;

public abstract class PermissionHelper {

    public static int checkCoarseLocationPermission(MainActivity mainActivity) {
        return mainActivity.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION");
    }

    public static int checkFineLocationPermission(MainActivity mainActivity) {
        return mainActivity.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION");
    }

    public static int checkNotificationPermission(MainActivity mainActivity) {
        return mainActivity.checkSelfPermission("android.permission.POST_NOTIFICATIONS");
    }

    public static int checkStoragePermission(MainActivity mainActivity) {
        return mainActivity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /**
     * With authentication not required, the key can be used without the user unlocking the device
     * or confirming with a credential first.
     */
    public static KeyGenParameterSpec.Builder disableUserAuthentication(KeyGenParameterSpec.Builder builder) {
        return builder.setUserAuthenticationRequired(false);
    }

    /**
     * The result is typed as Object, so callers must cast it to NotificationManager.
     */
    public static Object getNotificationManager(Context context) {
        return context.getSystemService(NotificationManager.class);
    }

    /**
     * The purpose flags are combined with a bitwise OR, so the same key serves both encryption and
     * decryption.
     */
    public static KeyGenParameterSpec.Builder newSeedKeySpecBuilder() {
        // Changing the alias points at a different keystore entry, which leaves a key stored
        // under this one unused.
        return new KeyGenParameterSpec.Builder("laundry_seed_v1", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
    }

    /**
     * The array is passed through as given. Nothing here limits it to location permissions, so the
     * request code is the only thing that marks the request's kind.
     */
    public static void requestLocationPermissions(MainActivity mainActivity, String[] permissions) {
        // The result callback gets this code. Each kind uses its own: 72 location, 73
        // storage and 91 notifications on MainActivity, and 41 on PrinterActivity.
        mainActivity.requestPermissions(permissions, 72);
    }

    public static void requestStoragePermissions(MainActivity mainActivity, String[] permissions) {
        mainActivity.requestPermissions(permissions, 73);
    }

    public static void requestPrinterPermissions(PrinterActivity printerActivity, String[] permissions) {
        printerActivity.requestPermissions(permissions, 41);
    }

    public static void requestNotificationPermissions(MainActivity mainActivity, String[] permissions) {
        mainActivity.requestPermissions(permissions, 91);
    }

    /**
     * Sets the heuristic that decides paragraph direction for text laid out by the builder.
     */
    public static void setTextDirectionHeuristic(StaticLayout.Builder builder, TextDirectionHeuristic textDirectionHeuristic) {
        builder.setTextDirection(textDirectionHeuristic);
    }
}
