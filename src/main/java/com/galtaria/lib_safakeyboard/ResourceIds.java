/*
 * Static helpers with no state; every one passes its type string and the context's own package
 * name to Resources.getIdentifier, so resources of other packages, including android's, are not
 * found through them.
 */
package com.galtaria.lib_safakeyboard;

import android.content.Context;

/**
 * Resolves a resource id from its name, with one method per resource type. Each looks the name up in the
 * context's package and returns 0 when it is not found.
 */
public class ResourceIds {

    public static int getArrayId(Context context, String name) {
        // For example, getArrayId(context, "keys") looks up array/keys in the app's package; a
        // misspelled name yields 0 rather than an exception.
        return context.getResources().getIdentifier(name, "array", context.getPackageName());
    }

    public static int getColorId(Context context, String name) {
        return context.getResources().getIdentifier(name, "color", context.getPackageName());
    }

    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static int getId(Context context, String name) {
        // The "id" type finds ids declared with @+id, such as view ids in layouts.
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static int getLayoutId(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    public static int getMipmapId(Context context, String name) {
        return context.getResources().getIdentifier(name, "mipmap", context.getPackageName());
    }

    public static int getRawId(Context context, String name) {
        return context.getResources().getIdentifier(name, "raw", context.getPackageName());
    }

    public static int getStringId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    public static int getStyleId(Context context, String name) {
        // Check results for 0 before use, since 0 is never a valid resource id.
        return context.getResources().getIdentifier(name, "style", context.getPackageName());
    }

}
