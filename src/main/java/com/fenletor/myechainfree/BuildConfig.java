package com.fenletor.myechainfree;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
