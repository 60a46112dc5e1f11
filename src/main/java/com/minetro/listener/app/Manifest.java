/*
 * Holds two permission name strings as constants in a nested permission class.
 */
package com.minetro.listener.app;

public final class Manifest {
    public static final class permission {
        public static final String READ_CONTENT_PROVIDER="com.google.android.gm.permission.READ_CONTENT_PROVIDER";
        public static final String READ_MESSAGES="com.fsck.k9.permission.READ_MESSAGES";
    }
}
