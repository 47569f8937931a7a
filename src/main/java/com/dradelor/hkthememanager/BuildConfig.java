package com.dradelor.hkthememanager;

public final class BuildConfig { 
    public final static boolean DEBUG = true;
}
