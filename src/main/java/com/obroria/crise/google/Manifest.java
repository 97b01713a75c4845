/*
 * Permission name constants: the C2D_MESSAGE permission for receiving pushes and one named with
 * the package.
 */
package com.obroria.crise.google;

public final class Manifest {
    public static final class permission {
        /**
         * Permission used to receive remote notifications
         */
        public static final java.lang.String C2D_MESSAGE="com.obroria.crise.google.permission.C2D_MESSAGE";
        public static final java.lang.String google="com.obroria.crise.google";
    }
}
