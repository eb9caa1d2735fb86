package com.telterio.maydayhealthcare;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
