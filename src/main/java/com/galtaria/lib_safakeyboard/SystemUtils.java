/*
 * Stateless static helpers around the device: scaling sizes from a fixed design screen, reading
 * system properties, spotting emulators from Build fields, and driving the system keyboard through
 * InputMethodManager. PwdInputEditText uses the emulator check at construction and the keyboard
 * hide when its popup opens.
 */
package com.galtaria.lib_safakeyboard;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class SystemUtils {
    /**
     * Screen size in dp that the keyboard's dp values were laid out for.
     */
    private static final float DESIGN_WIDTH_DP = 360f;
    private static final float DESIGN_HEIGHT_DP = 640f;

    public static int dp2px_HeightAdaptive(Context context, float dp)
    {
        // Scales by screen height instead of density: 10 dp on a 1920 px tall screen gives 10 *
        // 1920 / 640 = 30, plus 0.5 rounds to 30 px.
        return (int) (dp * context.getResources().getDisplayMetrics().heightPixels / DESIGN_HEIGHT_DP + 0.5f);
    }

    public static int dp2px_WidthAdaptive(Context context, float dp)
    {
        // Same idea by width: 20 dp on a 1080 px wide screen gives 20 * 1080 / 360 = 60 px.
        return (int) (dp * context.getResources().getDisplayMetrics().widthPixels / DESIGN_WIDTH_DP + 0.5f);
    }

    public static String getProp(Context context, String key)
    {
        // android.os.SystemProperties is not public API, so it is reached by reflection; any
        // failure, from loading to invoking, returns an empty string.
        try {
            Class<?> properties = context.getClassLoader().loadClass("android.os.SystemProperties");
            return (String) properties.getMethod("get", String.class).invoke(null, key);
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isRunningInEmualtor() {
        // Any single match counts, so one generic-looking Build field is enough to return true.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for") || Build.MANUFACTURER.contains("Genymotion")
                || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public static void hideSystemKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public static void showSystemKeyboard(View view){
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

}
