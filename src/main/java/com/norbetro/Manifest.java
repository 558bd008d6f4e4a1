/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package com.norbetro;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.Halloween.Scary.MemoryGames.permission.C2D_MESSAGE";
    }
}
