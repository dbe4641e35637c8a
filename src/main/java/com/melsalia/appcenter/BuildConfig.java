package com.melsalia.appcenter;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
