/*
 * Stand-in for com.chameleon.rateapp.RateApp (a private library: the app-store rating prompt). Not rebuilt: no store
 * is asked and no prompt shown; initialize only keeps what it was given, for a test to read.
 */
package com.chameleon.rateapp;

import android.content.Context;

public class RateApp {
    private static String packageName;
    private static int color;

    private RateApp() {
    }

    public static void initialize(Context context, String packageName, int color) {
        RateApp.packageName = packageName;
        RateApp.color = color;
    }

    /** The package name of the last initialize, or null before one. */
    public static String getPackageName() {
        return packageName;
    }

    /** The colour of the last initialize. */
    public static int getColor() {
        return color;
    }
}
