package com.galtaria.lib_safakeyboard;

import android.content.Context;

import com.bangcle.andJni.JniLib1575339859;

/**
 * Resolves a resource id from its name, with one method per resource type. All of them go through
 * the native call, each with its own method number.
 */
public class ResourceIds {

    public static int getArrayId(Context context, String name) {
        return JniLib1575339859.cI(context,name, 124);
    }

    public static int getColorId(Context context, String name) {
        return JniLib1575339859.cI(context,name, 125);
    }

    public static int getDrawableId(Context context, String name) {
        return JniLib1575339859.cI(context,name, 126);
    }

    public static int getId(Context context, String name) {
        return JniLib1575339859.cI(context,name, 127);
    }

    public static int getLayoutId(Context context, String name) {
        return JniLib1575339859.cI(context,name, 128);
    }

    public static int getMipmapId(Context context, String name) {
        return JniLib1575339859.cI(context,name, 129);
    }

    public static int getRawId(Context context, String name) {
        return JniLib1575339859.cI(context,name, 130);
    }

    public static int getStringId(Context context, String name) {
        return JniLib1575339859.cI(context,name, 131);
    }

    public static int getStyleId(Context context, String name) {
        return JniLib1575339859.cI(context,name, 132);
    }

}
