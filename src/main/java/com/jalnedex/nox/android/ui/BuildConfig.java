package com.jalnedex.nox.android.ui;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
