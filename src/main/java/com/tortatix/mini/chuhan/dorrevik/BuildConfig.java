package com.tortatix.mini.chuhan.dorrevik;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
