/*
 * Exposes the package's C2D_MESSAGE permission name as a compile-time string constant.
 */
package it.ixnolix.galaxywarsmultiplayer;

public final class Manifest { 
    public static final class permission {
        public static final String C2D_MESSAGE="it.ixnolix.galaxywarsmultiplayer.permission.C2D_MESSAGE";
    }
}
