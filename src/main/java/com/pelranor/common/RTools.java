/*
 * Looks up this app's resource IDs by name and type at run time. Ini must store the activity
 * first, and a name that has no resource of that type gives 0.
 */
package com.pelranor.common;

import android.app.Activity;

public class RTools {
    private static Activity m_MainActivity = null;

    public static void Ini(Activity activity) {
        m_MainActivity = activity;
    }

    private static int getRes(String strName, String strType) {
        return m_MainActivity.getResources().getIdentifier(strName, strType, m_MainActivity.getPackageName());
    }

    public static int getID(String strName) {
        return getRes(strName, "id");
    }

    public static int getLayout(String strName) {
        return getRes(strName, "layout");
    }

    public static int getStyle(String strName) {
        return getRes(strName, "style");
    }

    public static int getDrawable(String strName) {
        return getRes(strName, "drawable");
    }
}
