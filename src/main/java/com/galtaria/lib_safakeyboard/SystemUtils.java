package com.galtaria.lib_safakeyboard;

import android.annotation.TargetApi;
import android.content.Context;
import android.view.View;

import com.bangcle.andJni.JniLib1575339859;

public class SystemUtils {
    /**
     * Converts dp to px with height-based scaling; the width variant below scales by width
     * instead.
     */
    public static int dp2px_HeightAdaptive(Context context, float dp)
    {
        return JniLib1575339859.cI(context,dp,133);
    }

    public static int dp2px_WidthAdaptive(Context context, float dp)
    {
        return JniLib1575339859.cI(context,dp,134);
    }

    public static String getProp(Context context, String key)
    {
        return (String)JniLib1575339859.cL(context,key,135);
    }

    /**
     * A true result makes PwdInputEditText end the process during construction.
     */
    public static boolean isRunningInEmualtor() {
        return JniLib1575339859.cZ(137);
    }

    /**
     * hideSystemKeyboard and showSystemKeyboard act on the window focus of the given view.
     */
    @TargetApi(3)
    public static void hideSystemKeyboard(View view) {
        JniLib1575339859.cV(view,136);
    }

    @TargetApi(3)
    public static void showSystemKeyboard(View view){
        JniLib1575339859.cV(view,138);
    }

}
