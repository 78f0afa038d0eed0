package com.renrolix.mobileprices;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
}
