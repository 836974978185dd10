package me.almetia;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
