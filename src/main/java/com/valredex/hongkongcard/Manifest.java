/*
 * Holds the app's custom cloud-message permission name as a string constant.
 */
package com.valredex.hongkongcard;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.valredex.hongkongcard.permission.C2D_MESSAGE";
    }
}
