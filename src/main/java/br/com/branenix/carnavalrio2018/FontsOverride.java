package br.com.branenix.carnavalrio2018;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Puts a typeface in place of one of Typeface's static defaults, such as "DEFAULT", so text
 * that uses that default shows the app's font.
 */
public final class FontsOverride {

    /**
     * Where the runtime refuses to change the field (a plain JVM refuses static finals), this
     * only logs, and the app goes on with the platform font.
     */
    public static void setDefaultFont(Context context, String staticTypefaceFieldName, Typeface newTypeface) {
        try {
            Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            field.setAccessible(true);
            field.set(null, newTypeface);
        } catch (Exception e) {
            Log.w("FontsOverride", "Cannot replace Typeface." + staticTypefaceFieldName, e);
        }
    }
}
