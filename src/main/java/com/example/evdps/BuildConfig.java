package com.example.evdps;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
