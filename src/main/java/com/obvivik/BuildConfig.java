package com.obvivik;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
