package com.sydato.bawang;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
