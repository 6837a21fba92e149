package com.elvefen.huzza;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
