package no.ob.map;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
