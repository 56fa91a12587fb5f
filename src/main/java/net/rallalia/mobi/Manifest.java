/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package net.rallalia.mobi;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="net.rallalia.mobi.permission.C2D_MESSAGE";
    }
}
