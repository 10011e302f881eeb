/*
 * Static holders that stay null until d.onCreate and CarBitApp.onCreate assign them; Settings and
 * AppUtils read appContext.
 */
package com.cyneren.carbit.core;

import android.app.Activity;
import android.content.Context;

/**
 * The running activity (set by d) and the application context (set by CarBitApp).
 */
public final class AppGlobals {
    public static Activity activity;
    public static Context appContext;

    private AppGlobals() {
    }
}
