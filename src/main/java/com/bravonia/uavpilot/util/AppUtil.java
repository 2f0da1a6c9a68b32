/*
 * Holds one application-wide Context, set by initApp and returned by getContext, which gives null
 * before initApp runs.
 */
package com.bravonia.uavpilot.util;

import android.content.Context;

public class AppUtil {
    private static Context context;

    public static void initApp(Context c){
        context = c;
    }

    public static Context getContext() {
        return context;
    }
}
