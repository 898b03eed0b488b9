package it.ixnolix.galaxywarsmultiplayer;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
