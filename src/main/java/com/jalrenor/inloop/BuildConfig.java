package com.jalrenor.inloop;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
